/*
 * Names each ad placement and app event by the string that the ad gating and counting functions
 * compare against.
 */
package com.github.shadowsocks.ad

enum class AdsPositionEvent(val eventName:String) {
    StartOpenEvent("Start Open"),
    /**
     * No gating branch matches this name, so it gets only the global limit.
     */
    StartInterstitialEvent("Start Interstitial"),
    LoadingInterstitialEvent("Loading Interstitial"),
    HomeInterstitialEvent("VPN Connected Interstitial"),
    ResultBackInterstitial("Result Back Interstitial"),

    ResultNativeEvent("Result Native"),
    HomeNativeEvent("Home Native"),
    ServerNativeEvent("Server Native"),
    HomeVPN("Home VPN"),
    LaunchApp("LaunchApp"),
    AppChannel("AppChannel")
}
