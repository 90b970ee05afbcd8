package com.github.shadowsocks.bean

/**
 * The remote ad config: each placement's ad unit id, the blocks and the limits.
 */
class AdUnitBean {
    /**
     * An empty id blocks its placement; resetAds and AdRulesTest rely on this.
     */
    var openAdId: String = ""
    var interstitialLoadingId: String = ""
    var nativeAdHomeId: String = ""
    var interstitialAdHomeId: String = ""
    var interstitialAdHomeBlock: Boolean = false
    var nativeAdServerId: String = ""
    var nativeAdResultId: String = ""
    var interstitialAdResultId: String = ""
    var interstitialResultBackBlock: Boolean = false
    var resultCache: Boolean = false
    var allAdClickedServerCount: Int = 0
    var foreverBlock: Boolean = false
}
