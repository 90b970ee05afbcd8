/*
 * Follows LaunchActivity's hand-off to MainActivity in three ad cases: the open ad blocked, the
 * open ad shown, and the home native ad preloaded during launch. Time moves on only through idle.
 * Checks just before and after a given delay pin down when MainActivity starts and that it starts
 * only once.
 */
package com.github.shadowsocks

import android.widget.FrameLayout
import android.widget.TextView
import com.github.shadowsocks.ad.nativeAdHomeId
import com.github.shadowsocks.ad.nativeAdHomeShowCount
import com.github.shadowsocks.ad.openAdId
import com.github.shadowsocks.ad.openAdShowCount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    /**
     * Every id starts empty, so the open ad stays blocked unless a test sets OPEN_ID.
     */
    @Before
    fun setUp() = resetAds()

    @Test
    fun blockedOpenAdOpensMainOnceAfterOneAndAHalfSeconds() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // With the open ad blocked, MainActivity starts between 1.4 and 1.6 seconds and
        // LaunchActivity finishes, and 12 more seconds start nothing else.
        idle(1400)
        assertNull(shadowOf(launch).nextStartedActivity)
        idle(200)
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        assertTrue(launch.isFinishing)
        idle(12_000)
        assertNull("MainActivity opens once", shadowOf(launch).nextStartedActivity)
        assertNull(shownAd())
    }

    @Test
    fun shownOpenAdOpensMainOnlyAfterTheUserClosesIt() {
        openAdId = OPEN_ID
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idle(1000)
        assertNotNull("the open ad shows", shownAd())
        assertEquals(1, openAdShowCount)
        // While the ad is on screen, no timeout opens MainActivity; only closing the ad does.
        idle(12_000)
        assertNull("nothing opens while the ad is on screen", shadowOf(launch).nextStartedActivity)
        assertFalse(launch.isFinishing)

        closeAd()
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        assertTrue(launch.isFinishing)
        idle(12_000)
        assertNull(shadowOf(launch).nextStartedActivity)
    }

    @Test
    fun mainShowsTheHomeNativeAdThatLaunchPreloadedOnce() {
        nativeAdHomeId = HOME_NATIVE_ID
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idle(1600)
        // MainActivity is built from the very intent LaunchActivity started, after launch had 1.6
        // seconds to load the home native ad.
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
        idle(100)
        val container = controller.get().findViewById<FrameLayout>(R.id.ad_container)
        assertEquals(1, container.childCount)
        assertEquals("Ad $HOME_NATIVE_ID", container.getChildAt(0).findViewById<TextView>(R.id.ad_headline).text)

        // A second resume neither adds another view nor counts another show.
        controller.pause().resume()
        idle(100)
        assertEquals(1, container.childCount)
        assertEquals(1, nativeAdHomeShowCount)
    }
}
