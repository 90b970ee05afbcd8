/*
 * Plain mutable holder, one per uploaded event; null strings are left out of the sent JSON, so an
 * unset field is absent rather than null.
 */
package com.github.shadowsocks.bean

/**
 * One event as uploaded to the backend: the event, the ad, the location, the device and the app.
 */
class AdLogBean {
    /**
     * Per EventUploadTest, uid carries the ad id, and ips carries the leading seconds of a load's
     * text, a connect's text or the host. orgvpn and hostnamevpn carry the response id and info.
     */
    var aid: String? = null
    var position: String? = null
    var status: String? = null
    var uid: String? = null
    var ips: String? = null
    var currency: String? = null
    var errorInfo: String? = null
    var iprecision: Int = 0
    var cicros: Long = 0
    var orgvpn: String? = null
    var hostnamevpn: String? = null
    var ipvpn: String? = null

    var country: String? = null
    var city: String? = null
    var hostname: String? = null
    var ip: String? = null
    var region: String? = null
    var org: String? = null
    var postal: String? = null
    var timezone: String? = null

    var model: String? = null
    var brand: String? = null
    var androidVersionCode: String? = null
    var simulator: Boolean = false
    var usingVpn: Boolean = false
    var usingProxyPort: Boolean = false

    var pkg: String? = null
    var appVersionCode: String? = null
}
