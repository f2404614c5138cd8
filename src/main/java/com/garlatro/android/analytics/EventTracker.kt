package com.garlatro.android.analytics

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** Tracked events with their properties; like EventLogger, they go to the Android log. */
object EventTracker {

    private const val TAG = "EventTracker"

    fun track(name: String, properties: JSONObject, context: Context) {
        // Properties print as their JSON text, so a log line reads like e1 {"k":"v"}.
        Log.d(TAG, "$name $properties")
    }
}
