package com.github.shadowsocks.bean

/**
 * The location service's JSON about this device's address.
 */
class LocalInfo {
    /**
     * Any field may be absent, and an unreadable reply leaves all of them out of an event.
     */
    var country: String? = null
    var city: String? = null
    var hostname: String? = null
    var ip: String? = null
    var region: String? = null
    var org: String? = null
    var postal: String? = null
    var timezone: String? = null
}
