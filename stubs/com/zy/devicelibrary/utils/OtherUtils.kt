/* Replacement for com.zy.devicelibrary's OtherUtils (not served): emulator, VPN and proxy checks. */
package com.zy.devicelibrary.utils

import android.os.Build
import java.net.NetworkInterface

object OtherUtils {

    /** Build's fingerprint, model, hardware or product names an emulator. */
    @JvmStatic
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE in setOf("goldfish", "ranchu") || Build.PRODUCT.startsWith("sdk")

    /** A network interface that is up is a tunnel (tun, ppp or pptp). */
    @JvmStatic
    fun checkVPN(): Boolean = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { nif ->
            nif.isUp && listOf("tun", "ppp", "pptp").any { nif.name.startsWith(it) }
        }
    } catch (e: Exception) {
        false
    }

    /** The proxy settings name a proxy host and port. */
    @JvmStatic
    fun getIsWifiProxy(): Boolean {
        val host = System.getProperty("http.proxyHost")
        val port = System.getProperty("http.proxyPort")?.toIntOrNull() ?: -1
        return !host.isNullOrEmpty() && port != -1
    }
}
