/*
 * Keeps one cached native ad for the server position and places it in a screen when asked.
 * advertisementLoadingEc decides whether a request is needed, and loadServerAdvertisementEc builds
 * the AdLoader whose callbacks update the shared fields. setDisplayServerNativeAdEc then inflates
 * the cached ad into a container. serverNativeAd holds the ad not yet shown, isLoadingEc blocks
 * overlapping requests, loadTimeEc dates the cache, whetherToShowEc marks that an ad was placed,
 * and loadForState keeps the VPN state seen at load. A load must finish before display does
 * anything, and once an ad is shown the next load call fetches a fresh one.
 */
package com.github.shadowsocks.ad

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.github.shadowsocks.R
import com.github.shadowsocks.util.DataUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServerNativeAdManager {
    companion object {
        /**
         * Every caller gets the same object through this property, so all screens share one cache
         * and one set of loading flags.
         */
        val instance = InstanceHelper.serverNative
    }

    object InstanceHelper {
        /**
         * Created once, when InstanceHelper is first accessed.
         */
        val serverNative = ServerNativeAdManager()
    }

    /**
     * Holds a loaded ad until it is displayed or found stale. It is set to null after display, so
     * the shown ad lives on only in its view.
     */
    var serverNativeAd: NativeAd? = null

    /**
     * Stays true from the start of a request until it loads or finally fails, so a second call
     * cannot start a parallel request.
     */
    var isLoadingEc = false

    // 记录广告是否已显示
    var whetherToShowEc = false

    private var responseId: String? = null
    private var responseInfo: String? = null

    private var requestTime: Long = 0

    /**
     * Starts at construction time and is reset on each successful load. It is only read while
     * serverNativeAd is non-null.
     */
    private var loadTimeEc: Long = Date().time

    /**
     * Takes adApp.isVpnConnected on load and is cleared on impression. While true, a forced call
     * keeps the cached ad instead of discarding it.
     */
    private var loadForState = false

    /**
     * Chains its checks in order: blocked position, request already running, forced discard, empty
     * cache, then expired cache. At most one of the two request branches runs per call, because
     * the ad arrives asynchronously and serverNativeAd is still null right after the first
     * request.
     */
    fun advertisementLoadingEc(context: Context, force: Boolean = false) {
        if (checkAdsBlockState(AdsPositionEvent.ServerNativeEvent.eventName)) {
            log("ServerNative Block")
            return
        }
        if (isLoadingEc) {
            return
        }
        // Only this branch clears whetherToShowEc, so a forced call is what re-enables display
        // after an ad has been shown.
        if (force && !loadForState) {
            whetherToShowEc = false
            serverNativeAd?.destroy()
            serverNativeAd = null
        }
        if (serverNativeAd == null) {
            isLoadingEc = true
            requestTime = System.currentTimeMillis()
            loadServerAdvertisementEc(context)
        }
        if (serverNativeAd != null) {
            // whetherAdWithinOneHour returns true while the cached ad is under an hour old, so
            // this reloads only when the ad is at least 3600000 ms old. The stale ad is
            // destroyed first.
            if (!whetherAdWithinOneHour(loadTimeEc)) {
                isLoadingEc = true
                serverNativeAd?.destroy()
                serverNativeAd = null
                requestTime = System.currentTimeMillis()
                loadServerAdvertisementEc(context)
            }
        }
    }

    // 加载时间距今是否在一小时之内
    private fun whetherAdWithinOneHour(loadTime: Long): Boolean {
        // For example, loadTime 30 minutes ago gives 1800000 ms, which is under the limit, so the
        // ad stays.
        val totalMilliSeconds = Date().time - loadTime
        return totalMilliSeconds < 3600000L
    }

    internal fun loadServerAdvertisementEc(context: Context) {
        // The application context is used so the loader does not hold the calling activity.
        val builder = AdLoader.Builder(context.applicationContext, nativeAdServerId)
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT)
            .build()

        builder.withNativeAdOptions(adOptions)
        // Runs when an ad arrives. It stores the ad and parses the response details once, so the
        // paid-event listener can attach them to every revenue report.
        builder.forNativeAd { ad ->
            serverNativeAd = ad
            responseInfo = ad.responseInfo.toString()
            responseId = DataUtil.getResponseId(responseInfo)
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                AppEventType.AdsValue.name.adReqLog(
                    AdsPositionEvent.ServerNativeEvent.eventName,
                    nativeAdServerId,
                    adValue,
                    "",
                    responseId,
                    responseInfo
                )
            }
        }
        log("ServerNativeAdManager Request")
        val adLoader = builder.withAdListener(object : AdListener() {

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                log(
                    "ServerNativeAdManager onAdFailedToLoad : 花费时长 - ${(System.currentTimeMillis() - requestTime) / 1000} 秒 - ${adError.message}"
                )

                AppEventType.ReqAdsFailure.name.adReqLog(
                    AdsPositionEvent.ServerNativeEvent.eventName,
                    nativeAdServerId,
                    null,
                    "${(System.currentTimeMillis() - requestTime) / 1000} sec - ${adError.message}"
                )

                // requestTime is not reset on retry, so the elapsed time keeps counting from the
                // first request. A failure after 800 ms retries about 2 s later; if that retry
                // fails at 3100 ms in total, loading stops and isLoadingEc is cleared.
                val requestInterval = System.currentTimeMillis() - requestTime
                if (requestInterval < 3000L) {
                    GlobalScope.launch {
                        delay(2 * 1000L)
                        // The retry runs on the main thread, where the loader was first built.
                        withContext(Dispatchers.Main) {
                            loadServerAdvertisementEc(context)
                        }
                    }
                } else {
                    isLoadingEc = false
                    serverNativeAd = null
                }
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                loadTimeEc = Date().time
                isLoadingEc = false

                // Marks whether this ad was loaded while connected, which decides if a later
                // forced call may replace it.
                loadForState = adApp.isVpnConnected

                log(
                    "ServerNativeAdManager onAdLoaded : 花费时长 - ${(System.currentTimeMillis() - requestTime) / 1000} 秒 - ${(System.currentTimeMillis() - requestTime) / 1000 >= 10}"
                )

                AppEventType.AdsLoad.name.adReqLog(
                    AdsPositionEvent.ServerNativeEvent.eventName,
                    nativeAdServerId,
                    null,
                    "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdLoad - ${(System.currentTimeMillis() - requestTime) / 1000 < 10}"
                )
            }

            override fun onAdImpression() {
                super.onAdImpression()
                // Once an impression is recorded, the ad no longer counts as loaded under the
                // connected state.
                loadForState = false

                addShowCount(AdsPositionEvent.ServerNativeEvent.eventName)

                AppEventType.AdsShow.name.adReqLog(
                    AdsPositionEvent.ServerNativeEvent.eventName,
                    nativeAdServerId,
                    null,
                    "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdShow"
                )
            }

            override fun onAdOpened() {
                super.onAdOpened()

                addClickedCount(AdsPositionEvent.ServerNativeEvent.eventName)

                AppEventType.AdsClicked.name.adReqLog(
                    AdsPositionEvent.ServerNativeEvent.eventName,
                    nativeAdServerId,
                    null,
                    "${(System.currentTimeMillis() - requestTime) / 1000} sec - AdClick"
                )
            }
        }).build()
        // Start loading the ad.
        adLoader.loadAd(AdRequest.Builder().build())

        AppEventType.ReqAds.name.adReqLog(
            AdsPositionEvent.ServerNativeEvent.eventName,
            nativeAdServerId
        )
    }

    /**
     * Runs on the UI thread. It shows the ad only when one is cached, none has been shown yet, and
     * the activity is resumed; otherwise the cached ad stays for a later call.
     */
    fun setDisplayServerNativeAdEc(activity: AppCompatActivity, container: FrameLayout) {
        activity.runOnUiThread {
            val nativeAd = serverNativeAd
            nativeAd?.let { ad ->
                if (!whetherToShowEc) {
                    if (activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                        // If the activity is going away, the ad is destroyed here and its
                        // reference dropped, so the next load requests a fresh ad.
                        if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                            ad.destroy()
                            serverNativeAd = null
                            return@let
                        }
                        val inflater = activity.layoutInflater
                        // Inflated without a parent because the container is cleared and receives
                        // the view just below.
                        val adView = inflater.inflate(
                            R.layout.ad_banner_unified,
                            null
                        ) as NativeAdView
                        setCorrespondingNativeComponentEc(ad, adView)
                        container.removeAllViews()
                        container.addView(adView)

                        // Marks the ad as shown and drops the cached reference, so later calls
                        // show nothing until a forced load resets the flag.
                        whetherToShowEc = true
                        serverNativeAd = null
                    }
                }
            }
        }
    }

    /**
     * Registers each child view with the NativeAdView and then fills it. The layout must supply a
     * TextView for the headline, body and call to action, and an ImageView for the icon, or the
     * casts fail.
     */
    private fun setCorrespondingNativeComponentEc(nativeAd: NativeAd, adView: NativeAdView) {
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.bodyView = adView.findViewById(R.id.ad_body)

        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView?.apply {
            (adView.headlineView as TextView).text = nativeAd.headline
            // An ad without media content leaves the media view empty.
            nativeAd.mediaContent?.let { setMediaContent(it) }
        }
        // A missing body or call to action uses INVISIBLE, which keeps its space in the layout; a
        // missing icon uses GONE, which removes it.
        if (nativeAd.body == null) {
            adView.bodyView?.visibility = View.INVISIBLE
        } else {
            adView.bodyView?.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }
        if (nativeAd.callToAction == null) {
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as TextView).text = nativeAd.callToAction
        }
        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }
        // Called after all child views are set, so the ad is bound to a fully populated view.
        adView.setNativeAd(nativeAd)
    }
}
