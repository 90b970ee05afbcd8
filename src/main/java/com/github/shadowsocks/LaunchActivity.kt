/*
 * Runs the launch screen: it logs ad counters, refreshes remote ad data when it is missing or
 * stale, preloads native ads, and then tries to show a start-open ad before opening MainActivity.
 * Two coroutines run side by side. One polls for the open ad for up to 10 seconds, and the other
 * advances the seek bar every 100 ms over the same span. Every exit goes through nextMain, which
 * is guarded so MainActivity starts only once.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.github.shadowsocks.ad.AdsPositionEvent
import com.github.shadowsocks.ad.AppEventType
import com.github.shadowsocks.ad.HomeNativeAdManager
import com.github.shadowsocks.ad.ServerNativeAdManager
import com.github.shadowsocks.ad.StartOpenManager
import com.github.shadowsocks.ad.adApp
import com.github.shadowsocks.ad.adReqLog
import com.github.shadowsocks.ad.allAdClickedServerCount
import com.github.shadowsocks.ad.allAdShowCount
import com.github.shadowsocks.ad.checkAdCurrentDate
import com.github.shadowsocks.ad.checkAdsBlockState
import com.github.shadowsocks.ad.firstLaunch
import com.github.shadowsocks.ad.loadFireBaseData
import com.github.shadowsocks.ad.log
import com.github.shadowsocks.ad.nativeAdHomeClickedCount
import com.github.shadowsocks.ad.nativeAdHomeId
import com.github.shadowsocks.ad.nativeAdServerShowCount
import com.github.shadowsocks.ad.openAdId
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LaunchActivity : AppCompatActivity() {

    var seekProgress: Int = 0
    /**
     * Set once nextMain has run, so any later trigger does nothing.
     */
    private var jumpedMain: Boolean = false
    var jobCountTime: Job? = null
    /**
     * Open-ad coroutine. It is nulled once an ad is shown or its wait times out.
     */
    var jobLoadingOpenAd: Job? = null
    var seekBar: SeekBar? = null

    // Kept as a field so the same instance can be removed in onDestroy
    private val openAdCloseObserver = Observer<Boolean> {
        // Waits until the activity is at least started, so a close event received in the
        // background opens MainActivity only after the user returns.
        lifecycleScope.launchWhenStarted {
            nextMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        seekBar = findViewById(R.id.seek_bar)
        checkAdCurrentDate()
        log("openId : $openAdId")
        log("allAdClickedServerCount : $allAdClickedServerCount")
        log("nativeAdHomeId : $nativeAdHomeId")
        log("nativeAdHomeShowCount ${nativeAdServerShowCount}")

        log("nativeAdHomeClickedCount : $nativeAdHomeClickedCount")
        log("allAdClickedServerCount : $allAdClickedServerCount")
        log("allAdShowCount : $allAdShowCount")
        jumpedMain = false
        seekProgress = 0
        if (firstLaunch) {
            firstLaunch = false
            adReqLog(AppEventType.FirstOpen.name, AdsPositionEvent.LaunchApp.eventName)
        }
        // Reloads remote data when the app isn't initialised or the last load is older than 30 *
        // 60 * 1000 = 1,800,000 ms, or 30 minutes.
        if (!adApp.appInit || (System.currentTimeMillis() - adApp.loadDataTime) > 30 * 60 * 1000L) {
            loadFireBaseData{}
        }
        // The home native ad loads only when whetherToShowEc is false, while the server native ad
        // below loads on every launch.
        if (!HomeNativeAdManager.instance.whetherToShowEc){
            HomeNativeAdManager.instance.advertisementLoadingEc(this)
        }
       ServerNativeAdManager.instance.advertisementLoadingEc(this)
        initEventBus()
        // The observer must be registered before this call, because the timeout path posts the
        // close event that drives navigation.
        loadOpenAd()
    }

    private fun initEventBus() {
        LiveEventBus.get("LoadOpenAdvertisementClose", Boolean::class.java)
            .observeForever(openAdCloseObserver)

    }

    private fun loadOpenAd() {
        jobLoadingOpenAd = lifecycleScope.launch {
            // If the open slot is blocked, waits 1.5 s and then leaves without showing an ad.
            if (checkAdsBlockState(AdsPositionEvent.StartOpenEvent.eventName)) {
                log("Start Open Block")
                delay(1500)
                nextMain()
                return@launch
            }

            StartOpenManager.instance.advertisementLoadingEc()
            try {
                withTimeout(10000) {
                    delay(500)
                    adApp.isFirstOpen = false
                    // Keep trying to show the open ad until it is shown or the job ends
                    while (jobLoadingOpenAd?.isActive ?: false) {
                        // Each try takes about 300 + 700 = 1000 ms, so the 10 s window minus the
                        // first 500 ms allows roughly nine or ten attempts.
                        val ok = StartOpenManager.instance.displayStartOpenAd(this@LaunchActivity)
                        delay(300)

                        // Once an ad is shown, this job ends and moving on depends on that ad's
                        // close event.
                        if (ok) {
                            jobLoadingOpenAd?.cancel()
                            jobLoadingOpenAd = null
                        }
                        delay(700)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // If no ad was shown within 10 s, posting false fires the observer, which calls
                // nextMain.
                if (jobLoadingOpenAd != null) {
                    LiveEventBus.get<Boolean>("LoadOpenAdvertisementClose").post(false)
                    jobLoadingOpenAd?.cancel()
                    jobLoadingOpenAd = null
                }
            }

        }
    }

    fun nextMain() {
        if (jumpedMain) return
        jumpedMain = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }


    override fun onResume() {
        super.onResume()
        // Keeps a single counter running across repeated resumes.
        if (jobCountTime?.isActive == true) return
        jobCountTime = lifecycleScope.launch {
            try {
                withTimeout(10000) {
                    delay(300)
                    // Adds one to the progress every 100 ms, about 97 steps in the 10 s after the
                    // 300 ms wait.
                    while (this@LaunchActivity.jobCountTime != null && this@LaunchActivity.jobCountTime!!.isActive) {
                        delay(100)
                        seekBar?.progress = seekProgress
                        seekProgress++
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // A non-null jobLoadingOpenAd means no open ad was shown, so leave on the
                // timeout; after a shown ad, the close event moves on instead.
                if (jobLoadingOpenAd != null) {
                    nextMain()
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // An observeForever observer isn't tied to the lifecycle, so it must be removed here or it
        // outlives the activity.
        LiveEventBus.get("LoadOpenAdvertisementClose", Boolean::class.java).removeObserver(openAdCloseObserver)
        jobLoadingOpenAd?.cancel()
        jobLoadingOpenAd = null
        jobCountTime?.cancel()
        jobCountTime = null
    }
}
