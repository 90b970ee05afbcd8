/*
 * Tests StartOpenManager's open ad from load to close: it shows only over a resumed activity and
 * one at a time, counts shows and clicks, and reports the close on LiveEventBus. It also reuses a
 * loaded ad for under fifty minutes and retries a failed load. Moving the looper with idle
 * therefore ages the cached ad and times the failures.
 */
package com.github.shadowsocks

import android.view.View
import androidx.lifecycle.Observer
import com.github.shadowsocks.ad.StartOpenManager
import com.github.shadowsocks.ad.openAdClickedCount
import com.github.shadowsocks.ad.openAdId
import com.github.shadowsocks.ad.openAdShowCount
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The ad classes are instrumented so that their clock is the looper's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.github.shadowsocks.ad"])
class OpenAdTest {

    private val manager = StartOpenManager.instance

    @Before
    fun setUp() {
        resetAds()
        // The valid id is set after resetAds, so each test starts from an empty manager that can
        // load.
        openAdId = OPEN_ID
    }

    @Test
    fun openAdLoadsShowsOverAResumedScreenCountsAndReportsItsClose() {
        val closes = mutableListOf<Boolean>()
        val observer = Observer<Boolean> { closes.add(it) }
        // Records each value posted on LoadOpenAdvertisementClose; after one close the list must
        // be exactly [false].
        LiveEventBus.get("LoadOpenAdvertisementClose", Boolean::class.java).observeForever(observer)
        manager.advertisementLoadingEc()
        idle(100)
        assertNotNull(manager.startOpenAd)

        val started = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // displayStartOpenAd returns false over a started but not resumed activity, and again
        // while an ad is already showing.
        assertFalse("not over a screen that is not resumed", manager.displayStartOpenAd(started.get()))
        assertTrue(manager.displayStartOpenAd(started.resume().get()))
        idle(100)
        assertNotNull(shownAd())
        assertEquals(1, openAdShowCount)
        assertFalse("one ad at a time", manager.displayStartOpenAd(started.get()))

        shownAd()!!.window!!.decorView.findViewWithTag<View>("ad_content").performClick()
        assertEquals(1, openAdClickedCount)
        closeAd()
        assertEquals(listOf(false), closes)
        assertFalse(manager.isShowing)
        // The observer was bound with observeForever, so it is removed by hand to keep it from
        // seeing later closes.
        LiveEventBus.get("LoadOpenAdvertisementClose", Boolean::class.java).removeObserver(observer)
    }

    @Test
    fun cachedAdIsReloadedOnlyAfterFiftyMinutes() {
        manager.advertisementLoadingEc()
        idle(100)
        val first = manager.startOpenAd
        // At 49 minutes the loaded ad is kept. Past 50 minutes (49 + 2), a load call drops it at
        // once, and the next load brings a new one.
        idle(Duration.ofMinutes(49).toMillis())
        manager.advertisementLoadingEc()
        assertSame(first, manager.startOpenAd)

        idle(Duration.ofMinutes(2).toMillis())
        manager.advertisementLoadingEc()
        assertNull(manager.startOpenAd)
        idle(100)
        assertNotSame(first, manager.startOpenAd)
        assertNotNull(manager.startOpenAd)
    }

    @Test
    fun failureWithinThreeSecondsIsRetriedAndALaterOneGivesUp() {
        // A failure within three seconds of the request is retried after about a second, by which
        // time the id is valid again.
        openAdId = "not-an-ad-unit"
        manager.advertisementLoadingEc()
        idle(100)
        openAdId = OPEN_ID
        assertTrue("retried after a second", waitFor { manager.startOpenAd != null })

        manager.destroyAds()
        openAdId = "not-an-ad-unit"
        manager.advertisementLoadingEc()
        // Moving the clock 4 seconds before the failure arrives makes it a late failure: loading
        // stops, and no retry comes even 1.5 s later.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        idle(100)
        assertFalse(manager.isAdLoading)
        openAdId = OPEN_ID
        Thread.sleep(1500)
        idle(100)
        assertNull("no retry", manager.startOpenAd)
    }
}
