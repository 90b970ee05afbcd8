/*
 * Lists app event kinds; eventName is a plain constructor parameter, so the constants do not
 * expose it.
 */
package com.github.shadowsocks.ad

enum class AppEventType(eventName: String) {

    ReqAds("RequestAds"),
    AdsValue("AdsShowValue"),

    ReqAdsFailure("RequestAdsFailure"),
    ConnectedSuccess("ConnectedSuccess"),
    ConnectedStop("ConnectedStop"),
    AdsShow("AdsShow"),
    AdsLoad("AdsLoad"),
    AdsClicked("AdsClicked"),
    FirstOpen("FirstOpen"),
    PayUser("PayUser"),
    Referrer("Referrer")
}
