/*
 * Stand-in for Firebase Remote Config (its server can't be had here): fetchAndActivate() reads the
 * published template, a JSON object of keys and values in the file that the system property
 * "firebase.remoteconfig.template" names, and activates its values; with no such file it fails as
 * a fetch does offline.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import java.io.File
import java.io.IOException
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    private var active = mapOf<String, String>()

    fun reset(): Task<Void?> {
        active = emptyMap()
        return Task<Void?>().apply { completeLater(null) }
    }

    fun fetchAndActivate(): Task<Boolean> {
        val task = Task<Boolean>()
        val path = System.getProperty(TEMPLATE_PROPERTY)
        val file = path?.let { File(it) }
        if (file == null || !file.isFile) {
            task.completeLater(IOException("Remote config fetch failed: offline, no template published"))
            return task
        }
        // A malformed template throws here; the SDK fails the task instead.
        val json = JSONObject(file.readText())
        active = json.keys().asSequence().associateWith { json.get(it).toString() }
        task.completeLater(null)
        return task
    }

    fun getValue(key: String) = FirebaseRemoteConfigValue(active[key] ?: "")

    companion object {
        const val TEMPLATE_PROPERTY = "firebase.remoteconfig.template"
        private val defaultInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = defaultInstance
    }
}
