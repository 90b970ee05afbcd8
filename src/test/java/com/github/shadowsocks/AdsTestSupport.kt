package com.github.shadowsocks

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.github.shadowsocks.ad.HomeInterstitialManager
import com.github.shadowsocks.ad.HomeNativeAdManager
import com.github.shadowsocks.ad.LoadingInterstitialManager
import com.github.shadowsocks.ad.ResultNativeAdManager
import com.github.shadowsocks.ad.ServerNativeAdManager
import com.github.shadowsocks.ad.StartOpenManager
import com.github.shadowsocks.ad.interstitialAdHomeId
import com.github.shadowsocks.ad.interstitialLoadingId
import com.github.shadowsocks.ad.nativeAdHomeId
import com.github.shadowsocks.ad.nativeAdResultId
import com.github.shadowsocks.ad.nativeAdServerId
import com.github.shadowsocks.ad.openAdId
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Ad unit ids in the form the ad service accepts. */
const val OPEN_ID = "ca-app-pub-1000000000000001/1000000001"
const val HOME_NATIVE_ID = "ca-app-pub-1000000000000001/1000000002"

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * The ad managers are process-wide singletons: each test starts them empty, with every placement
 * blocked by an empty id until the test gives it one.
 */
fun resetAds() {
    openAdId = ""
    interstitialLoadingId = ""
    nativeAdHomeId = ""
    interstitialAdHomeId = ""
    nativeAdServerId = ""
    nativeAdResultId = ""
    StartOpenManager.instance.destroyAds()
    HomeNativeAdManager.instance.apply { homeNativeAd = null; whetherToShowEc = false; isLoadingEc = false }
    ServerNativeAdManager.instance.apply { serverNativeAd = null; whetherToShowEc = false; setLoadingEc(false) }
    ResultNativeAdManager.instance.apply { resultNativeAd = null; whetherToShowEc = false; isLoadingEc = false }
    HomeInterstitialManager.instance.apply { homeInterAd = null; whetherToShowEc = false; isLoadingEc = false; activityVisible = true }
    LoadingInterstitialManager.getInstance().apply { loadingInterAd = null; whetherToShowEc = false; isLoadingEc = false }
}

/** The full-screen ad on screen, if any. */
fun shownAd(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Taps the shown ad's close button, as its user would. */
fun closeAd() {
    shownAd()!!.window!!.decorView.findViewWithTag<View>("ad_close").performClick()
    idle(100)
}
