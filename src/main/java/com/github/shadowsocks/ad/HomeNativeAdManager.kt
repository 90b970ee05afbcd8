/*
 * Keeps one Google Mobile Ads native ad for the home screen in a process-wide singleton. It loads
 * the ad on request and hands it to a layout when the screen can show it. advertisementLoadingEc
 * decides whether to start a request: it skips blocked or in-flight requests and replaces a cached
 * ad older than an hour. loadHomeAdvertisementEc builds the AdLoader, whose callbacks store the
 * ad, stamp its load time and clear the loading flag. setDisplayHomeNativeAdEc later takes the
 * cached ad on the UI thread, binds it into an inflated NativeAdView and empties the cache.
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

class HomeNativeAdManager {

    companion object {

        val instance
            get() = InstanceHelper.homeNative
    }

    object InstanceHelper{
        /**
         * A Kotlin object is initialized on first access, so every caller of instance shares this
         * one manager and its fields.
         */
        val homeNative = HomeNativeAdManager()
    }

    /**
     * Holds at most one loaded, not yet shown ad. It is set by the forNativeAd callback and
     * cleared when shown, destroyed, expired or on final failure.
     */
    var homeNativeAd: NativeAd? = null
    /**
     * While true, setDisplayHomeNativeAdEc shows nothing. A forced load or onAdClosed resets it,
     * so an ad loaded in the meantime is kept but not shown until then.
     */
    var whetherToShowEc = false                     // 是否已显示EC广告
    private var requestTime: Long = 0
    /**
     * Starts at construction time and is restamped in onAdLoaded. advertisementLoadingEc compares
     * it against the one-hour limit.
     */
    private var loadTimeEc = Date().time            // 加载EC广告的时间（毫秒）

    /**
     * Stays true from the request until onAdLoaded or the final failure, including the delay
     * before a retry. This blocks overlapping requests.
     */
    var isLoadingEc = false                         // 是否正在加载EC广告

    /**
     * Both values are overwritten from each loaded ad and passed along with its paid events.
     */
    private var responseId: String? = null
    private var responseInfo: String? = null

    fun advertisementLoadingEc(context: Context, force: Boolean = false) {
        // Checked before anything else, so a blocked position leaves all cached state untouched.
        if (checkAdsBlockState(AdsPositionEvent.HomeNativeEvent.eventName)) {
            log("HomeNativeAdManager Block")
            return
        }

        // 正在加载广告（不做操作）
        if (isLoadingEc) {
            return
        }

        // 重新加载广告时，清除之前加载的广告
        if (force) {
            // A forced reload drops even an unshown ad and clears the shown flag, so the next
            // loaded ad can be displayed.
            homeNativeAd?.destroy()
            homeNativeAd = null

            whetherToShowEc = false
        }

        // 没有有效广告时，加载广告
        if (homeNativeAd == null) {
            isLoadingEc = true
            requestTime = System.currentTimeMillis()
            loadHomeAdvertisementEc(context)
        }

        // 有有效广告且加载超过一小时时，清除并填充新的广告
        if (homeNativeAd!= null && !whetherAdWithinOneHour(loadTimeEc)) {
            // Loading is asynchronous, so the branch above leaves homeNativeAd null and both
            // branches never run in one call. This one only replaces a cached ad whose load time
            // is an hour or more old.
            isLoadingEc = true
            homeNativeAd?.destroy()
            homeNativeAd = null
            requestTime = System.currentTimeMillis()
            loadHomeAdvertisementEc(context)
        }
    }

    // 判断是否在一小时以内（true 表示未超过一小时）
    private fun whetherAdWithinOneHour(loadTime: Long): Boolean {
        // True while less than one hour has passed since loadTime (3600000 ms = 60 min); e.g. an
        // ad loaded 59 minutes ago gives true.
        return ((Date().time - loadTime) < 3600000)
    }

    // 加载EC广告
    fun loadHomeAdvertisementEc(context: Context) {

        val builder = AdLoader.Builder(context.applicationContext, nativeAdHomeId)

        // Receives the ad object itself. Load timing and the loading flag are handled separately
        // in the listener below.
        builder.forNativeAd { unifiedNativeAd ->

            homeNativeAd = unifiedNativeAd

            responseInfo = unifiedNativeAd.responseInfo.toString()
            responseId = DataUtil.getResponseId(responseInfo)

            // 广告收益监听
            unifiedNativeAd.setOnPaidEventListener {
                // Reports each paid event with the value the SDK passes in.
                adReqLog(AppEventType.AdsValue.name,
                    AdsPositionEvent.HomeNativeEvent.eventName, nativeAdHomeId,
                    it, "",
                    responseId, responseInfo)
            }
        }

        // Video starts muted, AdChoices sits top-right, and portrait media is requested.
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT)
            .build()

        builder.withNativeAdOptions(adOptions)

        // 广告加载监听
        val adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                log("HomeNativeAdManager onAdFailedToLoad : 花费时长 - ${(System.currentTimeMillis() - requestTime)/1000} 秒")
                adReqLog(AppEventType.ReqAdsFailure.name,
                    AdsPositionEvent.HomeNativeEvent.eventName, nativeAdHomeId,
                    content = "${(System.currentTimeMillis() - requestTime)/1000} sec - ${adError.message}")

                // 请求后3秒内失败时，延迟2秒后重试
                if (System.currentTimeMillis() - requestTime < 3000) {
                    // A fast failure is retried once after 2 s on the main thread, without
                    // resetting requestTime. For example, a failure at 1.5 s retries at about 3.5
                    // s, and any failure of that retry is past 3000 ms and ends the attempt.
                    GlobalScope.launch {
                        delay(2000)
                        withContext(Dispatchers.Main) {
                            loadHomeAdvertisementEc(context)
                        }
                    }
                } else {
                    // Clearing the flag lets the next advertisementLoadingEc call start a fresh
                    // request.
                    isLoadingEc = false
                    homeNativeAd = null
                }
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                log("HomeNativeAdManager onAdLoaded : 花费时长 - ${(System.currentTimeMillis() - requestTime)/1000} 秒 - ${((System.currentTimeMillis() - requestTime)/1000) >= 10}")
                adReqLog(AppEventType.AdsLoad.name,
                    AdsPositionEvent.HomeNativeEvent.eventName, nativeAdHomeId,
                    content = "${(System.currentTimeMillis() - requestTime)/1000} sec - AdLoad - ${(System.currentTimeMillis() - requestTime)/1000 < 10}")

                // This timestamp is what the one-hour expiry check measures from.
                loadTimeEc = Date().time
                isLoadingEc = false
            }

            override fun onAdOpened() {
                super.onAdOpened()
                addClickedCount(AdsPositionEvent.HomeNativeEvent.eventName)
                adReqLog(AppEventType.AdsClicked.name,
                    AdsPositionEvent.HomeNativeEvent.eventName, nativeAdHomeId,
                    content = "${(System.currentTimeMillis() - requestTime)/1000} sec - AdClick")
            }

            override fun onAdImpression() {
                super.onAdImpression()
                adReqLog(AppEventType.AdsShow.name,
                    AdsPositionEvent.HomeNativeEvent.eventName, nativeAdHomeId,
                    content = "${(System.currentTimeMillis() - requestTime)/1000} sec - AdShow")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // Once the ad is closed, a newly loaded ad may be shown again.
                whetherToShowEc = false
            }
        }

        log("HomeNativeAdManager Request")

        // The request starts here, and all state changes happen later in the callbacks.
        builder.withAdListener(adListener).build().loadAd(AdRequest.Builder().build())

        adReqLog(AppEventType.ReqAds.name,
            AdsPositionEvent.HomeNativeEvent.eventName, nativeAdHomeId)
    }

    // 显示Home原生广告
    fun setDisplayHomeNativeAdEc(activity: AppCompatActivity, container: FrameLayout) {

        // 不在主线程中操作UI时，将崩溃
        activity.runOnUiThread {

            // The local copy keeps the null check valid for the whole block even if a callback
            // replaces the field.
            val nativeAd = homeNativeAd
            // If the activity is not resumed, nothing happens and the ad stays cached for a later
            // call.
            if (nativeAd != null && !whetherToShowEc &&
                    activity.lifecycle.currentState == Lifecycle.State.RESUMED) {

                if (!activity.isDestroyed && !activity.isFinishing &&
                        !activity.isChangingConfigurations) {

                    // 显示广告原生广告
                    val adView = activity.layoutInflater.inflate(R.layout.ad_home, null) as NativeAdView
                    // Assets are bound before the view is attached. Clearing the container first
                    // leaves it holding a single ad view.
                    setCorrespondingNativeComponentEc(nativeAd, adView)
                    container.removeAllViews()
                    container.addView(adView)

                    // 记录展示广告
                    addShowCount(AdsPositionEvent.HomeNativeEvent.eventName)
                    whetherToShowEc = true
                    // The shown ad now belongs to the view and is not destroyed here. A null cache
                    // lets the next load request start.
                    homeNativeAd = null
                } else {
                    // An ad that reaches an activity in teardown is destroyed and dropped from
                    // the cache, so the next call loads anew.
                    nativeAd.destroy()
                    homeNativeAd = null
                }
            }
        }
    }

    // 放置标题，描述等数据到获取到的原生模板控件中
    private fun setCorrespondingNativeComponentEc(nativeAd: NativeAd, adView: NativeAdView) {

        // Set the media view.
        adView.mediaView = adView.findViewById(R.id.ad_media)

        // Set other ad assets.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        // Each asset view must be registered on the NativeAdView before setNativeAd runs, so
        // clicks and impressions are attributed to it.
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.bodyView = adView.findViewById(R.id.ad_body)

        // The headline is guaranteed to be in every UnifiedNativeAd.
        (adView.headlineView as TextView).text = nativeAd.headline

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.

        adView.mediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
        // An ad without media content leaves the media view empty.
        nativeAd.mediaContent?.let { adView.mediaView?.mediaContent = it }

        if (nativeAd.body == null) {
            // INVISIBLE keeps the body's and call-to-action's space in the layout, while a missing
            // icon below uses GONE and collapses.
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
            // Casting with as assumes the layout's views are a TextView and an ImageView. A
            // different view type would throw a ClassCastException here.
            adView.iconView?.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon?.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }

}
