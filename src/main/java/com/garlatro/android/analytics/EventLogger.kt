package com.garlatro.android.analytics

import android.os.Bundle
import android.util.Log
import org.json.JSONObject

/** App events; no analytics service is part of this project, so each goes to the Android log. */
object EventLogger {

    private const val TAG = "EventLogger"

    fun logEvent(name: String, bundle: Bundle? = null) {
        // A null bundle logs the name followed only by a space.
        Log.d(TAG, "$name ${bundle ?: ""}")
    }

    fun toBundle(json: JSONObject): Bundle {
        val bundle = Bundle()
        // Every value is stored as its string form, so numbers and nested objects lose their type.
        json.keys().forEach { bundle.putString(it, json.get(it).toString()) }
        return bundle
    }
}
