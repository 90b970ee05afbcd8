/* Replacement for com.zy.devicelibrary's FileUtils (not served): a device id kept in a text file. */
package com.zy.devicelibrary.utils

import com.zy.devicelibrary.UtilsApp
import java.io.File
import java.util.UUID

object FileUtils {

    /** The id in device.txt of the app's external files folder (its files folder without one), made once. */
    @JvmStatic
    fun getSDDeviceTxt(): String {
        val dir = UtilsApp.app.getExternalFilesDir(null) ?: UtilsApp.app.filesDir
        val file = File(dir, "device.txt")
        if (file.isFile) {
            val id = file.readText().trim()
            if (id.isNotEmpty()) return id
        }
        dir.mkdirs()
        return UUID.randomUUID().toString().also { file.writeText(it) }
    }
}
