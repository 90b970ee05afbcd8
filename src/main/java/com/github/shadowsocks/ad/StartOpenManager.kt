/*
 * Keeps a single app-open ad for the start screen: it loads one on request, retries quick
 * failures, replaces it after fifty minutes and shows it over a resumed activity. A caller first
 * calls advertisementLoadingEc to fill startOpenAd, then calls displayStartOpenAd, which attaches
 * the paid and full-screen callbacks before showing. The flags isAdLoading and isShowing are
 * shared with those callbacks and stop overlapping loads or shows. Once an ad is shown,
 * startOpenAd is cleared, so the next loading call requests a fresh ad; dismissal resets every
 * flag through destroyAds.
 */
package com.github.shadowsocks.ad

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.github.shadowsocks.util.DataUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StartOpenManager {
    /**
     * Starts at construction time, so an ad is judged by age only after onAdLoaded overwrites this
     * with the real load time.
     */
    private var loadAdTime = System.currentTimeMillis()
    /**
     * Start of the current request chain; retries do not reset it, so the three-second retry
     * window covers the whole chain.
     */
    private var requestTime = 0L

    var startOpenAd: AppOpenAd? = null
    var isAdLoading = false
    var isShowing = false

    //广告状态 全局VPN
    var loadForState = false

    //广告参数
    private var responseId: String? = null
    private var responseInfo: String? = null

    fun advertisementLoadingEc() {
        // A blocked position neither loads nor replaces an ad.
        if (checkAdsBlockState(AdsPositionEvent.StartOpenEvent.eventName)) {
            log("StartOpenEvent Block")
            return
        }
        // While a request or its retries are in flight, a second call must not start another one.
        if (isAdLoading) {
            return
        }
        if (startOpenAd == null) {
            isAdLoading = true
            requestTime = System.currentTimeMillis()
            loadStartOpenAd()
        }

        // Loading is asynchronous, so an ad requested just above is still null here; this branch
        // only handles an ad that was already cached.
        startOpenAd?.let {
            if (whetherAdExpire()) {
                isAdLoading = true
                startOpenAd = null
                requestTime = System.currentTimeMillis()
                loadStartOpenAd()
            }
        }
    }

    //广告是否过期 超过 50分钟
    private fun whetherAdExpire(): Boolean {
        // 1000 * 50 * 60 = 3,000,000 ms, so an ad loaded 50 minutes and one millisecond ago counts
        // as expired.
        return System.currentTimeMillis() - loadAdTime > 1000 * 50 * 60
    }

    //请求广告
    fun loadStartOpenAd() {
        adReqLog(
            AppEventType.ReqAds.name,
            AdsPositionEvent.StartOpenEvent.eventName,
            openAdId
        )
        log("StartOpenManager Request")
        val request = AdManagerAdRequest.Builder().build()
        AppOpenAd.load(
            adApp,
            openAdId,
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    log("StartOpenManager onAdFailedToLoad - 花费时间：${(System.currentTimeMillis() - requestTime) / 1000} 秒 - " + adError.message)
                    adReqLog(
                        AppEventType.ReqAdsFailure.name,
                        AdsPositionEvent.StartOpenEvent.eventName,
                        openAdId,
                        null,
                        "${(System.currentTimeMillis() - requestTime) / 1000} sec - ${adError.message} - ${adError.responseInfo}"
                    )
                    // Elapsed seconds use integer division. For example, a failure at 1.2 s gives
                    // 1 and retries, and one at 2.5 s gives 2 and retries. A failure at 4.1 s
                    // gives 4, so the chain stops and isAdLoading is cleared. isAdLoading stays
                    // true for the whole retry chain.
                    if ((System.currentTimeMillis() - requestTime) / 1000 <= 3) {
                        GlobalScope.launch {
                            delay(1000)
                            // The retry runs on the main thread, the same thread as the first
                            // request.
                            withContext(Dispatchers.Main) {
                                loadStartOpenAd()
                            }
                        }
                    } else {
                        startOpenAd = null
                        isAdLoading = false
                    }
                }

                override fun onAdLoaded(openAd: AppOpenAd) {
                    super.onAdLoaded(openAd)
                    log("StartOpenManager onAdLoaded - 花费时间：${(System.currentTimeMillis() - requestTime) / 1000} 秒")

                    // The load time and the cached ad are set together, so the 50-minute expiry is
                    // measured from this moment.
                    loadForState = adApp.isVpnConnected
                    loadAdTime = System.currentTimeMillis()
                    isAdLoading = false
                    startOpenAd = openAd

                    responseInfo = openAd.responseInfo.toString()
                    // responseId and responseInfo are kept so the paid-event log can attach them
                    // to revenue values.
                    responseId = DataUtil.getResponseId(responseInfo)

                    adReqLog(
                        AppEventType.AdsLoad.name,
                        AdsPositionEvent.StartOpenEvent.eventName,
                        openAdId,
                        null,
                        "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdLoad"
                    )
                }
            })
    }

    /**
     * Installs the show lifecycle handlers on the current ad; it must run before show so the show
     * and dismiss events are caught.
     */
    private fun adStatusAdCallback() {
        startOpenAd?.let {
            it.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    // A failed show drops the ad, so the next loading call requests a new one.
                    startOpenAd = null
                    isShowing = false
                }

                /**
                 * 广告点击
                 */
                override fun onAdClicked() {
                    super.onAdClicked()
                    addClickedCount(AdsPositionEvent.StartOpenEvent.eventName)
                    adReqLog(
                        AppEventType.AdsClicked.name,
                        AdsPositionEvent.StartOpenEvent.eventName,
                        openAdId
                    )
                }

                /**
                 * 广告展示成功
                 */
                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    // The ad object is cleared as soon as it is displayed, because it cannot be
                    // shown twice. isShowing keeps further shows blocked until dismissal.
                    startOpenAd = null
                    isShowing = true
                    addShowCount(AdsPositionEvent.StartOpenEvent.eventName)
                    LiveEventBus.get<Boolean>("LoadOpenAdvertisementShow").post(false)
                    adReqLog(
                        AppEventType.AdsShow.name,
                        AdsPositionEvent.StartOpenEvent.eventName,
                        openAdId
                    )
                }

                /**
                 * 广告关闭
                 */
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    log("StartOpenManager onAdDismissedFullScreenContent")
                    // Resets all state, so later loading and display calls start from scratch.
                    destroyAds()
                    LiveEventBus.get<Boolean>("LoadOpenAdvertisementClose").post(false)
                }
            }
        }
    }

    /**
     * Forwards each paid-event value, along with the response data captured at load, to the
     * request log.
     */
    private fun adValueCallback() {
        startOpenAd?.let {
            it.setOnPaidEventListener { adValue ->
                adReqLog(
                    AppEventType.AdsValue.name,
                    AdsPositionEvent.StartOpenEvent.eventName,
                    openAdId, adValue, "", responseId, responseInfo
                )
            }
        }
    }

    /**
     * Returns true once a show has been scheduled on the activity's lifecycle scope, not when the
     * ad actually appears. It returns false when there is no ad, when the activity is not resumed,
     * or when an ad is already showing.
     */
    fun displayStartOpenAd(activity: AppCompatActivity): Boolean {
        if (startOpenAd == null) {
            return false
        }
        if (activity.lifecycle.currentState == Lifecycle.State.RESUMED && !isShowing) {
            adValueCallback()
            adStatusAdCallback()
            activity.lifecycleScope.launch(Dispatchers.Main) {
                startOpenAd?.show(activity)
            }
            return true
        }
        return false
    }

    /**
     * A Kotlin object is created on first access, so the shared manager exists only once instance
     * is read.
     */
    object InstanceHelper {
        val openManager = StartOpenManager()
    }

    companion object {
        val instance: StartOpenManager
            get() = InstanceHelper.openManager
    }

    /**
     * Also clears isAdLoading, which allows an immediate new request even if a load was pending.
     */
    fun destroyAds() {
        startOpenAd = null
        isAdLoading = false
        isShowing = false
    }
}
