/*
 * Keeps one shared interstitial ad for the loading position, requested through InterstitialAd.load
 * and shown from a resumed activity. advertisementLoadingEc starts a request unless the position
 * is blocked or one is already in flight, and the load callback either caches the ad or retries
 * when the failure came quickly. displayConnectAdvertisementEc attaches the full-screen callbacks
 * through connectScreenAdCallback and then shows the cached ad. Closing the ad posts on
 * LiveEventBus and forces the next load, so a new request follows each dismissal. The flags
 * whetherToShowEc and isLoadingEc, the cached ad, and requestTime are shared by all of these
 * paths.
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

class LoadingInterstitialManager {

    companion object {
        /**
         * Every caller gets the single instance held by InstanceHelper.
         */
        fun getInstance(): LoadingInterstitialManager = InstanceHelper.loadingInter
    }

    object InstanceHelper {
        val loadingInter = LoadingInterstitialManager()
    }

    /**
     * Set to true once an ad reaches the screen; while it is true, displayConnectAdvertisementEc
     * refuses to show. Only a forced load or a show failure clears it.
     */
    var whetherToShowEc = false
    /**
     * Stays true through automatic retries and blocks new requests until a success or a slow
     * failure resets it.
     */
    var isLoadingEc = false
    var loadingInterAd: InterstitialAd? = null
    private var loadTimeEc = Date().time

    /**
     * Taken once per request chain and not reset by retries, so the elapsed seconds in the logs
     * and the 3000 ms retry check count from the first attempt.
     */
    private var requestTime: Long = 0
    private var responseId: String? = null
    /**
     * Stored when an ad loads and passed with paid events.
     */
    private var responseInfo: String? = null

    fun advertisementLoadingEc(context: Context, force: Boolean = false) {
        if (checkAdsBlockState(AdsPositionEvent.LoadingInterstitialEvent.eventName)) {
            log("LoadingInterstitial Block")
            return
        }
        if (isLoadingEc) {
            return
        }
        // Clearing the cached ad and the shown flag makes the null branch below issue a fresh
        // request, even if an unexpired ad was waiting.
        if (force) {
            whetherToShowEc = false
            loadingInterAd = null
        }
        if (loadingInterAd == null) {
            isLoadingEc = true
            requestTime = System.currentTimeMillis()
            loadConnectAdvertisementEc(context)
        }
        // A cached ad an hour old or older is dropped and reloaded; a fresher one is kept.
        if (loadingInterAd != null && !whetherAdWithinOneHour(loadTimeEc)) {
            isLoadingEc = true
            loadingInterAd = null
            requestTime = System.currentTimeMillis()
            loadConnectAdvertisementEc(context)
        }
    }

    /**
     * For an ad loaded 3,540,000 ms ago this returns true; at 3,600,000 ms it returns false.
     */
    private fun whetherAdWithinOneHour(loadTime: Long): Boolean {
        return Date().time - loadTime < 1 * 3600 * 1000
    }

    /**
     * Does not set isLoadingEc or requestTime itself; callers do that before calling it.
     */
    fun loadConnectAdvertisementEc(context: Context) {

        val adRequest = AdRequest.Builder().build()
        log("LoadingInterstitialManager Request")
        InterstitialAd.load(context, interstitialLoadingId, adRequest, object : InterstitialAdLoadCallback() {

            override fun onAdFailedToLoad(adError: LoadAdError) {
                log("LoadingInterstitialManager onAdFailedToLoad : 花费时长 - ${(System.currentTimeMillis() - requestTime) / 1000} 秒")
                adReqLog(
                    event = AppEventType.ReqAdsFailure.name,
                    adPosition = AdsPositionEvent.LoadingInterstitialEvent.eventName,
                    adId = interstitialLoadingId,
                    content = "${(System.currentTimeMillis() - requestTime) / 1000} sec - ${adError.message}"
                )
                // Quick failures retry after 2000 ms. For example, a failure at 500 ms retries at
                // about 2500 ms; a second failure at 2800 ms still retries; a failure at about
                // 5000 ms ends the chain.
                if (System.currentTimeMillis() - requestTime < 3000) {
                    GlobalScope.launch {
                        delay(2000)
                        withContext(Dispatchers.Main) {
                            loadConnectAdvertisementEc(context)
                        }
                    }
                } else {
                    // A slow failure ends the chain and leaves no cached ad, so the next
                    // advertisementLoadingEc call starts over.
                    isLoadingEc = false
                    loadingInterAd = null
                }
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                log(
                    "LoadingInterstitialManager onAdLoaded : 花费时长 - ${(System.currentTimeMillis() - requestTime) / 1000} 秒 - ${
                        (System.currentTimeMillis() - requestTime) / 1000 >= 10
                    }"
                )
                // loadTimeEc is the age reference for whetherAdWithinOneHour and is set only when
                // an ad arrives.
                loadTimeEc = Date().time
                isLoadingEc = false
                loadingInterAd = ad
                responseInfo = ad.responseInfo.toString()
                // The response id is taken from the string form of the response info.
                responseId = DataUtil.getResponseId(responseInfo)
                adReqLog(
                    event = AppEventType.AdsLoad.name,
                    adPosition = AdsPositionEvent.LoadingInterstitialEvent.eventName,
                    adId = interstitialLoadingId,
                    content = "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdLoad  - ${(System.currentTimeMillis() - requestTime) / 1000 < 10}"
                )
            }
        })

        // Runs right after the request is sent, before either load callback fires.
        adReqLog(
            event = AppEventType.ReqAds.name,
            adPosition = AdsPositionEvent.LoadingInterstitialEvent.eventName,
            adId = interstitialLoadingId
        )
    }

    /**
     * 加载页广告
     */
    private fun connectScreenAdCallback() {
        // Replaces any earlier callback, so each show reports through a fresh set bound to the
        // current ad.
        loadingInterAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdClicked() {
                addClickedCount(AdsPositionEvent.LoadingInterstitialEvent.eventName)
                adReqLog(
                    event = AppEventType.AdsClicked.name,
                    adPosition = AdsPositionEvent.LoadingInterstitialEvent.eventName,
                    adId = interstitialLoadingId,
                    content = "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdClick"
                )
            }

            override fun onAdDismissedFullScreenContent() {
                LiveEventBus.get<Boolean>("LoadInterstitialAdvertisementClose").post(false)
                // The forced reload clears whetherToShowEc, which allows the next show.
                advertisementLoadingEc(adApp, true)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // No reload starts here; the next advertisementLoadingEc call sees the null ad and
                // requests one.
                loadingInterAd = null
                whetherToShowEc = false
            }

            override fun onAdImpression() {
            }

            override fun onAdShowedFullScreenContent() {
                // The cached reference is dropped as soon as the ad appears, so this ad is not
                // shown a second time.
                loadingInterAd = null
                addShowCount(AdsPositionEvent.LoadingInterstitialEvent.eventName)
                whetherToShowEc = true
                LiveEventBus.get<Boolean>("LoadInterstitialAdvertisementShow").post(false)

                adReqLog(
                    event = AppEventType.AdsShow.name,
                    adPosition = AdsPositionEvent.LoadingInterstitialEvent.eventName,
                    adId = interstitialLoadingId,
                    content = "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdShow"
                )
            }
        }
        // Paid events carry the response id and info captured in onAdLoaded.
        loadingInterAd?.setOnPaidEventListener {
            adReqLog(
                event = AppEventType.AdsValue.name,
                adPosition = AdsPositionEvent.LoadingInterstitialEvent.eventName,
                adId = interstitialLoadingId,
                adValue = it,
                content = "",
                responseId = responseId,
                responseInfo = responseInfo
            )
        }
    }

    /**
     * Returns true only when a show was scheduled. It returns false when no ad is cached, one was
     * already shown, or the activity is not resumed.
     */
    fun displayConnectAdvertisementEc(activity: AppCompatActivity): Boolean {
        if (loadingInterAd == null) {
            return false
        }

        if (!whetherToShowEc && activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
            //显示
            connectScreenAdCallback()
            // Not null-checked, so it throws if loadingInterAd becomes null before this coroutine
            // runs.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                loadingInterAd!!.show(activity)
            }
            return true
        }
        return false
    }
}
