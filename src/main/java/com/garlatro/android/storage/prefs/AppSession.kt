/*
 * Typed properties over the private app_session SharedPreferences. Each getter reads the store and
 * each setter writes with apply, which updates memory at once and disk later, so a read right
 * after a set sees the new value. Instances hold no cache, so all instances share the same values.
 */
package com.garlatro.android.storage.prefs

import android.content.Context
import java.util.UUID

class AppSession private constructor(context: Context) {

    companion object {
        /**
         * Makes a new instance per call, on the application context so no activity is kept alive.
         */
        fun getInstance(context: Context) = AppSession(context.applicationContext)
    }

    private val prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE)

    /** A random id made on first use and kept for this install. */
    val deviceId: String
        get() = prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    /**
     * Setting null removes the key, so the getter gives null again.
     */
    var gcmToken: String?
        get() = prefs.getString("gcmToken", null)
        set(value) = prefs.edit().putString("gcmToken", value).apply()

    var memberLogin: String?
        get() = prefs.getString("memberLogin", null)
        set(value) = prefs.edit().putString("memberLogin", value).apply()

    var gender: String?
        get() = prefs.getString("gender", null)
        set(value) = prefs.edit().putString("gender", value).apply()

    var isApsLanding: Boolean
        get() = prefs.getBoolean("isApsLanding", false)
        set(value) = prefs.edit().putBoolean("isApsLanding", value).apply()

    var apsLandingUrl: String?
        get() = prefs.getString("apsLandingUrl", null)
        set(value) = prefs.edit().putString("apsLandingUrl", value).apply()
}
