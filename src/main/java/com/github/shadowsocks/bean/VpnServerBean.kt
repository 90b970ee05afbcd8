package com.github.shadowsocks.bean

/**
 * One server entry of the encrypted server list (Gson); the ad layer reads only its weight.
 */
class VpnServerBean {
    /**
     * This is the relative chance in WeightUtils.randomWeight: 999 against 0 wins over 97% of
     * draws.
     */
    var weight: Int = 0
}
