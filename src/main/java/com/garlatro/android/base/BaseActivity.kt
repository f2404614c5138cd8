/*
 * Calls the subclass's initialize from onCreate, right after super.onCreate, once for each
 * creation.
 */
package com.garlatro.android.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize()
    }

    abstract fun initialize()
}
