package com.garlatro.android.data.models

/** The device data that the bridge's getData hands to the page as JSON. */
class DataSharingModel {
    /**
     * Every field starts null and stays null unless the caller sets it.
     */
    var appVersion: String? = null
    var manufacturer: String? = null
    var model: String? = null
    var os: String? = null
    var deviceId: String? = null
    var gcmToken: String? = null
    var osVersion: String? = null
}
