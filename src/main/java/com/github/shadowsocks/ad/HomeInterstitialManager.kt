/*
 * Keeps one cached home-screen interstitial ad behind a shared instance. advertisementLoadingEc
 * requests an ad unless ad blocking applies or a load is already running, and the load callback
 * stores the ad and its load time. displayConnectAdvertisementEc shows the ad only while the
 * activity is visible and resumed, attaching the full-screen callbacks first so clicks, shows and
 * paid events are logged. Dismissing the ad forces a fresh load, so the cache is refilled after
 * each display. The flags isLoadingEc and whetherToShowEc are shared by these paths and stop
 * repeated loads and shows.
 */
package com.github.shadowsocks.ad

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.github.shadowsocks.util.DataUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主屏插屏管理
 */
class HomeInterstitialManager {

    /**
     * Set from outside. While false, a loaded ad posts no load event and a display request returns
     * false at once.
     */
    var activityVisible: Boolean = true
    /**
     * Becomes true once an ad has been shown and blocks further displays until a forced load or a
     * show failure clears it.
     */
    var whetherToShowEc = false
    /**
     * Blocks overlapping requests. It is set before each request and cleared on success or on a
     * failure that is not retried.
     */
    var isLoadingEc = false
    /**
     * Start of the current request in milliseconds, used by the callbacks for elapsed seconds and
     * for the retry window.
     */
    private var requestTime: Long = 0
    /**
     * Taken from the most recently loaded ad; both values are attached only to paid-event logs.
     */
    private var responseId: String? = null
    private var responseInfo: String? = null

    /**
     * 插屏广告
     */
    var homeInterAd: InterstitialAd? = null

    //上次加载广告时间
    private var loadTimeEc: Long = Date().time
    /**
     * Marks the first successful load of this instance so that its log is tagged "first"; later
     * loads are tagged by VPN state.
     */
    private var firstLoad = true
    /**
     * 加载广告
     */
    fun advertisementLoadingEc(context: Context, forceLoad: Boolean = false) {

        // Blocking for this position returns before any field is touched, so the flags and cached
        // ad stay as they were.
        if (checkAdsBlockState(AdsPositionEvent.HomeInterstitialEvent.eventName)) {
            log("HomeInterstitial Block")
            return
        }

        if (isLoadingEc) {
            return
        }

        // A forced load drops the cached ad and clears the shown flag so the next ad can be
        // displayed; dismissal uses this path.
        if (forceLoad) {
            whetherToShowEc = false
            homeInterAd = null
        }

        if (homeInterAd == null) {
            isLoadingEc = true
            requestTime = System.currentTimeMillis()
            loadConnectAdvertisementEc(context)
        }

        // Runs right after the null check above, so when that branch has just started a load,
        // homeInterAd is still null and this branch is skipped. A cached ad an hour old or older is
        // discarded and reloaded, while a fresher one is kept.
        if (homeInterAd != null && !whetherAdWithinOneHour(loadTimeEc)) {
            isLoadingEc = true
            homeInterAd = null
            requestTime = System.currentTimeMillis()
            loadConnectAdvertisementEc(context)
        }
    }

    /**
     * 判断Ad是否超过一小时
     * true 没超过一小时 false 超过一小时
     */
    private fun whetherAdWithinOneHour(loadTime: Long): Boolean {
        // Example: an ad loaded at 10:00:00 and checked at 10:59:59 gives 3,599,000 ms, which is
        // below 3,600,000, so it is still fresh; checked at 11:00:00 it is stale.
        val timeDifference = Date().time - loadTime
        return timeDifference < (1 * 60 * 60 * 1000L)
    }

    /**
     * 加载广告
     */
    private fun loadConnectAdvertisementEc(context: Context) {
        val request = AdRequest.Builder().build()
        log("HomeInterstitialManager Request")
        InterstitialAd.load(context, interstitialAdHomeId, request, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log("HomeInterstitialManager onAdFailedToLoad : 花费时长 - ${(System.currentTimeMillis() - requestTime) / 1000} 秒 - ${adError.message}")
                adReqLog(
                    AppEventType.ReqAdsFailure.name,
                    AdsPositionEvent.HomeInterstitialEvent.eventName,
                    interstitialAdHomeId,
                    null,
                    "${(System.currentTimeMillis() - requestTime) / 1000} sec - ${adError.message} - ${adError.responseInfo}"
                )
                // A failure within 3 s of requestTime is retried after 2 s on the main thread,
                // with isLoadingEc still true. requestTime is not reset, so a failure at 1 s
                // retries at about 3 s, and a second failure at 3.5 s ends the retries.
                if ((System.currentTimeMillis() - requestTime) < 3000) {
                    GlobalScope.launch {
                        delay(2000)
                        withContext(Dispatchers.Main) {
                            loadConnectAdvertisementEc(context)
                        }
                    }
                } else {
                    // Clearing the flag here is what lets a later advertisementLoadingEc call
                    // start a new request.
                    isLoadingEc = false
                    homeInterAd = null
                }
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("HomeInterstitialManager onAdLoaded : 花费时长 - ${(System.currentTimeMillis() - requestTime) / 1000} 秒 - ${(System.currentTimeMillis() - requestTime) / 1000 >= 10}")
                // This timestamp is the reference for the one-hour staleness check in
                // advertisementLoadingEc.
                loadTimeEc = Date().time
                isLoadingEc = false
                homeInterAd = interstitialAd

                if (activityVisible) LiveEventBus.get<Boolean>("HomeInterstitialAdvertisementAdLoad").post(false)

                // The log tag is "first" on the first success, then "connected" or "disconnect"
                // depending on adApp.isVpnConnected.
                val additionalId =
                    if (firstLoad) {
                        firstLoad = false
                        "first"
                    } else if (adApp.isVpnConnected) {
                        "connected"
                    } else if (!adApp.isVpnConnected) {
                        "disconnect"
                    } else
                        ""

                responseInfo = interstitialAd.responseInfo.toString()
                responseId = DataUtil.getResponseId(responseInfo)
                adReqLog(
                    AppEventType.AdsLoad.name,
                    AdsPositionEvent.HomeInterstitialEvent.eventName,
                    interstitialAdHomeId,
                    null,
                    "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdLoad - ${(System.currentTimeMillis() - requestTime) / 1000 < 10} - $additionalId"
                )
            }
        })
        adReqLog(
            AppEventType.ReqAds.name,
            AdsPositionEvent.HomeInterstitialEvent.eventName,
            interstitialAdHomeId
        )
    }

    /**
     * 插屏 Ad 回调
     */
    private fun connectScreenAdCallback() {
        // The callbacks are attached just before showing and act on whatever ad homeInterAd holds
        // at that moment.
        homeInterAd?.apply {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    addClickedCount(AdsPositionEvent.HomeInterstitialEvent.eventName)
                    adReqLog(
                        AppEventType.AdsClicked.name,
                        AdsPositionEvent.HomeInterstitialEvent.eventName,
                        interstitialAdHomeId,
                        null,
                        "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdClick"
                    )
                }

                override fun onAdDismissedFullScreenContent() {
                    LiveEventBus.get<Boolean>("HomeInterstitialAdvertisementShow").post(false)
                    // Reloading with the application context and force=true refills the cache for
                    // the next display.
                    advertisementLoadingEc(adApp, true)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // A failed show discards the ad without reloading; the next
                    // advertisementLoadingEc call requests a new one.
                    homeInterAd = null
                    whetherToShowEc = false
                }

                override fun onAdImpression() {
                }

                override fun onAdShowedFullScreenContent() {
                    // Clearing the reference on show keeps the same ad from being shown twice,
                    // while this callback object still receives the later events.
                    homeInterAd = null
                    addShowCount(AdsPositionEvent.HomeInterstitialEvent.eventName)
                    whetherToShowEc = true
                    adReqLog(
                        AppEventType.AdsShow.name,
                        AdsPositionEvent.HomeInterstitialEvent.eventName,
                        interstitialAdHomeId,
                        null,
                        "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdShow"
                    )
                }
            }
        }

        // Paid events log the ad value together with the response details captured at load time.
        homeInterAd?.setOnPaidEventListener { adValue ->
            adReqLog(
                AppEventType.AdsValue.name,
                AdsPositionEvent.HomeInterstitialEvent.eventName,
                interstitialAdHomeId,
                adValue,
                "",
                responseId,
                responseInfo
            )
        }
    }

    /**
     * 展示广告
     */
    fun displayConnectAdvertisementEc(activity: AppCompatActivity): Boolean {
        // Listeners waiting for the ad are told it will not show, so they can carry on.
        if (!activityVisible) {
            LiveEventBus.get<Boolean>("HomeInterstitialAdvertisementShow").post(false)
            return false
        }

        if (homeInterAd == null) {
            return false
        }

        // The ad is shown only if none has been shown since the last forced load and the activity
        // is resumed; otherwise the method returns false with no side effect.
        if (!whetherToShowEc) {
            if (activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                connectScreenAdCallback()
                // The show runs on the main thread in the activity's lifecycle scope, so true is
                // returned before the ad actually appears.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    homeInterAd!!.show(activity)
                }
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * Returns the single instance held by InstanceHelper, which the JVM creates on first
         * access to that object.
         */
        val instance: HomeInterstitialManager
            get() = InstanceHelper.homeInter
    }

    object InstanceHelper {
        val homeInter = HomeInterstitialManager()
    }
}
