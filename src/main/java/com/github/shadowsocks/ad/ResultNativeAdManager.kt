/*
 * Keeps one cached native ad for the result screen: it requests the ad, retries quick failures and
 * shows it in a given container. advertisementLoadingEc decides whether a request is needed.
 * loadResultAdvertisementEc builds the AdLoader, whose callbacks fill resultNativeAd and clear
 * isLoadingEc. setDisplayResultNativeAd inflates the ad layout, binds the ad through
 * setCorrespondingNativeComponentEc and then drops the cached reference. The shared flags
 * isLoadingEc and whetherToShowEc carry state between these calls, so a second request or a second
 * display is refused until a load ends or a forced reload resets them.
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
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResultNativeAdManager {

    companion object {
        /**
         * Every access returns the single instance held by InstanceHelper, so all callers share
         * the same cache and flags.
         */
        val instance: ResultNativeAdManager
            get() = InstanceHelper.resultNative
    }

    // 内部辅助类以实现延迟加载
    object InstanceHelper {
        /**
         * A Kotlin object is initialized on its first access, so the manager is only built when
         * instance is first read.
         */
        val resultNative = ResultNativeAdManager()
    }

    /**
     * Set once an ad has been shown. It blocks further displays until a forced load resets it.
     */
    var whetherToShowEc = false
    /**
     * Stays true from the start of a request, through any retries, until onAdLoaded or a final
     * failure.
     */
    var isLoadingEc = false
    /**
     * Start of the current request chain. Retries do not reset it, so elapsed times include
     * earlier attempts.
     */
    private var requestTime : Long = 0
    /**
     * Set when an ad finishes loading. It is only read while an ad is cached.
     */
    private var loadTimeEc : Long = Date().time
    var resultNativeAd: NativeAd? = null
    private var responseInfo : String? = null
    private var responseId : String? = null

    fun advertisementLoadingEc(context: Context, force : Boolean = false) {
        if (checkAdsBlockState(AdsPositionEvent.ResultNativeEvent.eventName)) {
            log("ResultNative Block")
            return
        }

        // force does not override an in-flight request. A forced call made during loading does
        // nothing.
        if (isLoadingEc) return
        if (force) {
            resultNativeAd?.destroy()
            resultNativeAd = null
            whetherToShowEc = false
        }
        // The load is asynchronous, so resultNativeAd is still null right after this request
        // starts and the stale-ad branch below is skipped.
        if (resultNativeAd == null) {
            isLoadingEc = true
            requestTime = System.currentTimeMillis()
            loadResultAdvertisementEc(context)
        }
        // whetherAdWithinOneHour returns true while the ad is under an hour old, so this branch
        // runs when a cached ad is older than an hour: it destroys the stale ad and starts a
        // fresh request.
        if (resultNativeAd != null && !whetherAdWithinOneHour(loadTimeEc)) {
            isLoadingEc = true
            resultNativeAd?.destroy()
            resultNativeAd = null
            requestTime = System.currentTimeMillis()
            loadResultAdvertisementEc(context)
        }
    }

    private fun whetherAdWithinOneHour(loadTime : Long) : Boolean {
        // 3600000 ms is one hour. For example, an ad loaded 59 minutes ago gives 3540000 <
        // 3600000, which is true and keeps it cached.
        return ((Date().time - loadTime) < 3600000)
    }

    fun loadResultAdvertisementEc(context: Context) {
        val builder: AdLoader.Builder = AdLoader.Builder(context.applicationContext, nativeAdResultId)
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val nativeAdOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT).build()

        builder.withNativeAdOptions(nativeAdOptions)
        // The loaded ad is stored and its response info is captured for the paid-event logging
        // below.
        builder.forNativeAd{ nativeAd ->
            resultNativeAd = nativeAd
            responseInfo = nativeAd.responseInfo.toString()
            responseId = DataUtil.getResponseId(responseInfo)
            nativeAd.setOnPaidEventListener { adValue -> adReqLog(AppEventType.AdsValue.name, AdsPositionEvent.ResultNativeEvent.eventName, nativeAdResultId, adValue, content = "", responseId = responseId, responseInfo = responseInfo)}
        }
        log("ResultNativeAdManager Request")
        val adLoader: AdLoader =
            builder.withAdListener( object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    log("ResultNativeAdManager onAdFailedToLoad : 花费时长 - " + (System.currentTimeMillis() - requestTime) / 1000 + " 秒 - " + loadAdError.message)
                    adReqLog(AppEventType.ReqAdsFailure.name, AdsPositionEvent.ResultNativeEvent.eventName, nativeAdResultId, content = ((System.currentTimeMillis() - requestTime) / 1000).toString() + " sec - " + loadAdError.message + " - " + loadAdError.responseInfo.toString())
                    // Only failures that arrive within 3 s of requestTime are retried. Because the
                    // retry keeps requestTime, a fail at 0.5 s retries at about 2.5 s, and a
                    // second fail near 2.8 s retries at about 4.8 s. A third fail is past 3000 ms
                    // and ends the chain.
                    if ((System.currentTimeMillis() - requestTime) < 3000) {
                        GlobalScope.launch {
                            delay(2000)
                            // The retry switches back to the main thread before building a new
                            // AdLoader.
                            withContext(Dispatchers.Main) {
                                loadResultAdvertisementEc(context)
                            }
                        }
                    }else {
                        // Clearing the flag lets the next advertisementLoadingEc call start a
                        // fresh request.
                        isLoadingEc = false
                        resultNativeAd = null
                    }
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    log("ResultNativeAdManager onAdLoaded : 花费时长 - " + (System.currentTimeMillis() - requestTime) / 1000 + " 秒 - " + ((System.currentTimeMillis() - requestTime) / 1000 >= 10))
                    loadTimeEc = Date().time
                    isLoadingEc = false
                    // The content records the load time in seconds and whether it stayed under 10
                    // seconds.
                    adReqLog(AppEventType.AdsLoad.name, AdsPositionEvent.ResultNativeEvent.eventName, nativeAdResultId, content = ((System.currentTimeMillis() - requestTime) / 1000).toString() + " sec - " + "AdLoad" + " - " + ((System.currentTimeMillis() - requestTime) / 1000 < 10).toString())
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    log("ResultNativeAdManager onAdImpression : 花费时长 - " + (System.currentTimeMillis() - requestTime) / 1000 + " 秒")
                    adReqLog(AppEventType.AdsShow.name, AdsPositionEvent.ResultNativeEvent.eventName, nativeAdResultId, content = ((System.currentTimeMillis() - requestTime) / 1000).toString() + " sec - " + "AdShow")
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    addClickedCount(AdsPositionEvent.ResultNativeEvent.eventName)
                    adReqLog(AppEventType.AdsClicked.name, AdsPositionEvent.ResultNativeEvent.eventName, nativeAdResultId, content = ((System.currentTimeMillis() - requestTime) / 1000).toString() + " sec - " + "AdClick")
                }
            }).build()
        adLoader.loadAd(AdRequest.Builder().build())
        // No response exists yet when the request is logged, so both response fields are null.
        adReqLog(AppEventType.ReqAds.name, AdsPositionEvent.ResultNativeEvent.eventName, nativeAdResultId, responseInfo = null, responseId = null)
    }

    fun setDisplayResultNativeAd(activity: AppCompatActivity, container: FrameLayout) {
        activity.runOnUiThread {
            // Nothing is shown without a cached ad, after an earlier display, or unless the
            // activity is RESUMED.
            if (resultNativeAd == null || whetherToShowEc || activity.lifecycle.currentState != Lifecycle.State.RESUMED) {
                log("resultNativeAd show failure")
            } else {
                if (!activity.isDestroyed && !activity.isFinishing && !activity.isChangingConfigurations) {
                    val adView = activity.layoutInflater.inflate(R.layout.ad_native_unified_result_vertical, null) as NativeAdView
                    setCorrespondingNativeComponentEc(resultNativeAd!!, adView)
                    container.removeAllViews()
                    container.addView(adView)
                    addShowCount(AdsPositionEvent.ResultNativeEvent.eventName)
                    // The reference is dropped without destroy, because the ad now belongs to the
                    // inflated view. A later advertisementLoadingEc call can load a new ad, but it
                    // will not be shown until a forced load clears whetherToShowEc.
                    whetherToShowEc = true
                    resultNativeAd = null
                }else {
                    // The ad is destroyed here and its reference dropped, so the next
                    // advertisementLoadingEc call requests a replacement.
                    resultNativeAd!!.destroy()
                    resultNativeAd = null
                }
            }
        }
    }
    /**
     * Populates a [NativeAdView] object with data from a given
     * [NativeAd].
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView the view to be populated
     */
    private fun setCorrespondingNativeComponentEc(nativeAd: NativeAd, adView: NativeAdView) {
        // Assigning these views registers them with the NativeAdView. The layout must supply each
        // id with a matching view type, or the casts below fail.
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        (adView.headlineView as TextView).text = nativeAd.headline

        if (adView.mediaView != null) {
            (adView.headlineView as TextView).text = nativeAd.headline
            adView.mediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            // An ad without media content leaves the media view empty.
            nativeAd.mediaContent?.let { adView.mediaView?.setMediaContent(it) }
        }

        // INVISIBLE keeps the body's space in the layout, while a missing icon below uses GONE and
        // collapses its space.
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

        // This is called last, after every asset view is assigned and filled.
        adView.setNativeAd(nativeAd)

    }
}
