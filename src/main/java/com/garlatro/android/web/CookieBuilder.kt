/*
 * Collects "name=value;" strings in add order, with a null value left empty; build hands out the
 * same list.
 */
package com.garlatro.android.web

import java.util.ArrayList

class CookieBuilder {

    private val cookies = ArrayList<String>()

    fun addCookie(name: String, value: String?) {
        cookies.add("$name=${value.orEmpty()};")
    }

    fun build(): ArrayList<String> = cookies
}
