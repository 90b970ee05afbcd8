/* Replacement for com.zy.devicelibrary's UtilsApp (not served): keeps the application for its utils. */
package com.zy.devicelibrary

import android.app.Application

object UtilsApp {
    lateinit var app: Application
        private set

    @JvmStatic
    fun init(application: Application) {
        app = application
    }
}
