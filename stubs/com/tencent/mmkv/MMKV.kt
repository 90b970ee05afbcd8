/*
 * Replacement for MMKV (its AAR holds only Android native libraries, which no JVM here loads): the
 * called members, keeping the values in the app's SharedPreferences file "mmkv".
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        private var defaultInstance: MMKV? = null

        /**
         * Returns nothing; the library's initialize returns its root folder.
         */
        @JvmStatic
        fun initialize(context: Context) {
            defaultInstance = MMKV(context.applicationContext.getSharedPreferences("mmkv", Context.MODE_PRIVATE))
        }

        @JvmStatic
        fun defaultMMKV(): MMKV =
            defaultInstance ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
    }
}
