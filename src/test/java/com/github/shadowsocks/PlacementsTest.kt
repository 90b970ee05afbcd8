package com.github.shadowsocks

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.github.shadowsocks.ad.HomeInterstitialManager
import com.github.shadowsocks.ad.LoadingInterstitialManager
import com.github.shadowsocks.ad.ResultNativeAdManager
import com.github.shadowsocks.ad.ServerNativeAdManager
import com.github.shadowsocks.ad.adApp
import com.github.shadowsocks.ad.interstitialAdHomeBlock
import com.github.shadowsocks.ad.interstitialAdHomeId
import com.github.shadowsocks.ad.interstitialAdHomeShowCount
import com.github.shadowsocks.ad.interstitialLoadingId
import com.github.shadowsocks.ad.interstitialLoadingShowCount
import com.github.shadowsocks.ad.nativeAdResultId
import com.github.shadowsocks.ad.nativeAdResultShowCount
import com.github.shadowsocks.ad.nativeAdServerId
import com.github.shadowsocks.ad.nativeAdServerShowCount
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class PlacementsTest {

    /**
     * The activity is created and started but not resumed, so a test can first see a show refused
     * and then call controller.resume() itself.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
    private val activity = controller.get()
    private val events = mutableListOf<String>()
    /**
     * Keeps one observer per bus key, each appending its key to events. The same instances are
     * kept so that tearDown removes exactly what setUp added. observeForever delivers whatever the
     * activity's lifecycle state.
     */
    private val observers = listOf("HomeInterstitialAdvertisementShow", "LoadInterstitialAdvertisementClose")
        .associateWith { key -> Observer<Boolean> { events.add(key) } }

    @Before
    fun setUp() {
        resetAds()
        observers.forEach { (key, observer) -> LiveEventBus.get(key, Boolean::class.java).observeForever(observer) }
    }

    @After
    fun tearDown() {
        observers.forEach { (key, observer) -> LiveEventBus.get(key, Boolean::class.java).removeObserver(observer) }
        // Only the server native test turns this flag on; clearing it keeps a connected state from
        // reaching the next test.
        adApp.isVpnConnected = false
    }

    @Test
    fun homeInterstitialShowsOverAVisibleResumedScreenAndReloadsWhenDismissed() {
        val manager = HomeInterstitialManager.instance
        interstitialAdHomeId = "ca-app-pub-1/3"
        // The test waits with idle(100) after each load, so the queued load has answered before
        // the manager's ad field is checked.
        manager.advertisementLoadingEc(activity)
        idle(100)
        assertNotNull(manager.homeInterAd)
        assertFalse("not resumed", manager.displayConnectAdvertisementEc(activity))
        controller.resume()
        // Resumed but marked invisible: the show is refused, yet the home show key is still posted
        // once.
        manager.activityVisible = false
        assertFalse(manager.displayConnectAdvertisementEc(activity))
        assertEquals("an invisible screen hears at once that nothing shows", listOf("HomeInterstitialAdvertisementShow"), events)

        manager.activityVisible = true
        // Resumed and visible is the case that shows. whetherToShowEc stays true while the ad is
        // on screen, and the show count goes from 0 to 1.
        assertTrue(manager.displayConnectAdvertisementEc(activity))
        idle(100)
        assertEquals(1, interstitialAdHomeShowCount)
        assertTrue(manager.whetherToShowEc)
        // Dismissing the ad posts a second event and clears whetherToShowEc; after the next idle a
        // fresh ad is loaded in its place.
        closeAd()
        assertEquals(2, events.size)
        assertFalse(manager.whetherToShowEc)
        idle(100)
        assertNotNull("reloaded", manager.homeInterAd)
    }

    @Test
    fun loadingInterstitialShowsOverAResumedScreenAndReloadsWhenDismissed() {
        val manager = LoadingInterstitialManager.getInstance()
        interstitialLoadingId = "ca-app-pub-1/4"
        manager.advertisementLoadingEc(activity)
        idle(100)
        // Unlike the home manager, this one checks only that the screen is resumed, with no
        // visibility flag. A loaded ad shows once: the call right after the first show returns
        // false.
        assertFalse("not resumed", manager.displayConnectAdvertisementEc(activity))
        controller.resume()
        assertTrue(manager.displayConnectAdvertisementEc(activity))
        idle(100)
        assertEquals(1, interstitialLoadingShowCount)
        assertFalse("shown once", manager.displayConnectAdvertisementEc(activity))
        closeAd()
        // Closing posts only the loading close key, not the home show key.
        assertEquals(listOf("LoadInterstitialAdvertisementClose"), events)
        idle(100)
        assertNotNull("reloaded", manager.loadingInterAd)
        assertFalse(manager.whetherToShowEc)
    }

    @Test
    fun blockedInterstitialsRequestNothing() {
        interstitialAdHomeId = "ca-app-pub-1/3"
        // The single interstitialAdHomeBlock flag stops both the home and the loading manager from
        // requesting, so neither is loading and neither holds an ad.
        interstitialAdHomeBlock = true
        HomeInterstitialManager.instance.advertisementLoadingEc(activity)
        LoadingInterstitialManager.getInstance().advertisementLoadingEc(activity)
        idle(100)
        assertFalse(HomeInterstitialManager.instance.isLoadingEc || LoadingInterstitialManager.getInstance().isLoadingEc)
        assertNull(HomeInterstitialManager.instance.homeInterAd)
        assertNull(LoadingInterstitialManager.getInstance().loadingInterAd)
    }

    @Test
    fun resultNativeShowsOnceInTheContainerWithItsAssets() {
        nativeAdResultId = "ca-app-pub-1/6"
        ResultNativeAdManager.instance.advertisementLoadingEc(activity)
        idle(100)
        controller.resume()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        ResultNativeAdManager.instance.setDisplayResultNativeAd(activity, container)
        ResultNativeAdManager.instance.setDisplayResultNativeAd(activity, container)
        assertEquals(1, container.childCount)
        val adView = container.getChildAt(0) as NativeAdView
        assertEquals("Ad ca-app-pub-1/6", (adView.headlineView as TextView).text)
        assertEquals("A native ad of ca-app-pub-1/6", (adView.bodyView as TextView).text)
        assertEquals("Open", (adView.callToActionView as TextView).text)
        assertEquals(View.VISIBLE, adView.iconView!!.visibility)
        assertEquals(1, nativeAdResultShowCount)
    }

    @Test
    fun serverNativeLoadedWhileConnectedIsKeptOnAForcedReloadUntilItsImpression() {
        val manager = ServerNativeAdManager.instance
        nativeAdServerId = "ca-app-pub-1/5"
        // A native ad loaded while connected is held: a forced reload (second argument true) keeps
        // the same instance until the ad has been displayed.
        adApp.isVpnConnected = true
        manager.advertisementLoadingEc(activity)
        idle(100)
        val loaded = manager.serverNativeAd
        manager.advertisementLoadingEc(activity, true)
        assertSame(loaded, manager.serverNativeAd)

        // This test also makes the window visible before displaying.
        controller.resume().visible()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        manager.setDisplayServerNativeAdEc(activity, container)
        assertEquals("Ad ca-app-pub-1/5", container.findViewById<TextView>(R.id.ad_headline).text)
        assertEquals(1, nativeAdServerShowCount)
        // Once the ad has been shown and counted, the same forced reload replaces it with a new
        // one.
        manager.advertisementLoadingEc(activity, true)
        idle(100)
        assertNotSame(loaded, manager.serverNativeAd)
        assertNotNull(manager.serverNativeAd)
    }

    @Test
    fun nativeAdsThatReachAFinishingScreenAreReplacedOnTheNextLoad() {
        nativeAdResultId = "ca-app-pub-1/6"
        nativeAdServerId = "ca-app-pub-1/5"
        val result = ResultNativeAdManager.instance
        val server = ServerNativeAdManager.instance
        result.advertisementLoadingEc(activity)
        server.advertisementLoadingEc(activity)
        idle(100)
        val loaded = listOf(result.resultNativeAd!!, server.serverNativeAd!!)
        controller.resume()
        // A finishing screen gets no native view from either manager, yet the next plain load
        // replaces both loaded ads rather than keeping them.
        activity.finish()
        val container = FrameLayout(activity)
        result.setDisplayResultNativeAd(activity, container)
        server.setDisplayServerNativeAdEc(activity, container)
        assertEquals(0, container.childCount)

        result.advertisementLoadingEc(activity)
        server.advertisementLoadingEc(activity)
        idle(100)
        assertNotSame(loaded[0], result.resultNativeAd)
        assertNotSame(loaded[1], server.serverNativeAd)
        assertNotNull(result.resultNativeAd)
        assertNotNull(server.serverNativeAd)
    }

    @Test
    fun resultNativeWithoutMediaContentStillShows() {
        // The ad is set straight into the manager, with getMediaContent returning null, to show
        // that display still fills the headline without a main image.
        ResultNativeAdManager.instance.resultNativeAd =
            object : NativeAd("ca-app-pub-1/6", ResponseInfo("ca-app-pub-1/6"), object : AdListener() {}) {
                override fun getMediaContent(): MediaContent? = null
            }
        controller.resume()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        ResultNativeAdManager.instance.setDisplayResultNativeAd(activity, container)
        assertEquals("Ad ca-app-pub-1/6", container.findViewById<TextView>(R.id.ad_headline).text)
    }
}
