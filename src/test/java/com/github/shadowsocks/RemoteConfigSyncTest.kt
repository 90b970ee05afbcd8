/*
 * Tests loadFireBaseData end to end on a MainActivity. Each test publishes a remote config
 * template as a temp JSON file, puts its path in FirebaseRemoteConfig.TEMPLATE_PROPERTY, runs a
 * sync and checks what was stored. The ad config is published encrypted with AesTools and lands in
 * the shared top-level ad values. The server list lands in vpn_shared_preference, or, when the
 * list is empty or the fetch fails, is asked of a PlayedServer at /api/keyData. publish must come
 * before sync, and tearDown clears the property so a test that publishes nothing finds no
 * template.
 */
package com.github.shadowsocks

import android.content.Context
import com.github.shadowsocks.ad.adApp
import com.github.shadowsocks.ad.allAdClickedServerCount
import com.github.shadowsocks.ad.foreverBlock
import com.github.shadowsocks.ad.interstitialAdHomeBlock
import com.github.shadowsocks.ad.interstitialAdHomeId
import com.github.shadowsocks.ad.interstitialAdResultId
import com.github.shadowsocks.ad.interstitialLoadingId
import com.github.shadowsocks.ad.interstitialResultBackBlock
import com.github.shadowsocks.ad.isAuto
import com.github.shadowsocks.ad.loadFireBaseData
import com.github.shadowsocks.ad.nativeAdHomeId
import com.github.shadowsocks.ad.nativeAdResultId
import com.github.shadowsocks.ad.nativeAdServerId
import com.github.shadowsocks.ad.openAdId
import com.github.shadowsocks.ad.payUserModel
import com.github.shadowsocks.ad.resultCache
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import util.AesTools
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteConfigSyncTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("vpn_shared_preference", Context.MODE_PRIVATE)
    /**
     * Counts runs of the sync callback. sync compares against the count it started from, so a
     * second sync in one test waits for its own run.
     */
    private var synced = 0

    /**
     * Each key is named after the top-level value it should set; publish encrypts this text as the
     * template's Yo_ad_config_rebuild.
     */
    private val adConfig = JSONObject()
        .put("openAdId", "open-1").put("interstitialLoadingId", "loading-1").put("nativeAdHomeId", "home-1")
        .put("interstitialAdHomeId", "home-inter-1").put("interstitialAdHomeBlock", true)
        .put("nativeAdServerId", "server-1").put("nativeAdResultId", "result-1")
        .put("interstitialAdResultId", "result-inter-1").put("interstitialResultBackBlock", false)
        .put("resultCache", false).put("allAdClickedServerCount", 42).put("foreverBlock", false)

    @Before
    fun setUp() {
        resetAds()
        // Cleared so each test can see whether its sync set it: a read template sets it, while a
        // failed fetch leaves it false.
        adApp.appInit = false
    }

    @After
    fun tearDown() {
        System.clearProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY)
    }

    private fun publish(servers: String, adConfig: String) {
        // yoyo_user and yoyo_auto are plain strings; the first test checks that they arrive as
        // payUserModel "3" and isAuto true.
        val template = JSONObject().put("yoyo_servers", servers).put("Yo_ad_config_rebuild", adConfig)
            .put("yoyo_user", "3").put("yoyo_auto", "true")
        // deleteOnExit is used rather than deleting at once, because the property keeps pointing
        // at the file for the rest of the test.
        val file = File.createTempFile("remote-config", ".json").apply { deleteOnExit() }
        file.writeText(template.toString())
        System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, file.path)
    }

    private fun sync() {
        val before = synced
        activity.loadFireBaseData { synced++ }
        // A callback that never runs fails the test here instead of hanging it.
        assertTrue("the block runs", waitFor { synced == before + 1 })
    }

    @Test
    fun publishedTemplateStoresTheAdConfigAndFlags() {
        publish("servers-A", AesTools.encrypt(adConfig.toString()))
        sync()
        assertEquals(listOf("open-1", "loading-1", "home-1", "home-inter-1", "server-1", "result-1", "result-inter-1"),
            listOf(openAdId, interstitialLoadingId, nativeAdHomeId, interstitialAdHomeId, nativeAdServerId,
                nativeAdResultId, interstitialAdResultId))
        assertTrue(interstitialAdHomeBlock)
        assertFalse(interstitialResultBackBlock)
        assertFalse(resultCache)
        assertEquals(42, allAdClickedServerCount)
        assertFalse(foreverBlock)
        assertEquals("3", payUserModel)
        assertTrue(isAuto)
        assertTrue(adApp.appInit)
        // needRefreshServer is set by comparing with the stored list: servers-A is new on the
        // first sync, and a second identical sync sets it false.
        assertTrue("a new server list asks for a refresh", adApp.needRefreshServer)
        assertEquals("servers-A", prefs.getString("firebase_config_servers", null))

        sync()
        assertFalse("the same server list needs no refresh", adApp.needRefreshServer)
    }

    @Test
    fun emptyServerListAsksTheBackendAndStoresItsAnswer() {
        // An empty yoyo_servers asks the backend, and the backend's result string, not the
        // template's, ends up under firebase_config_servers.
        PlayedServer { 200 to """{"result":"servers-from-backend"}""" }.use { server ->
            publish("", AesTools.encrypt(adConfig.toString()))
            sync()
            server.await("/api/keyData")
            assertTrue(waitFor { prefs.getString("firebase_config_servers", null) == "servers-from-backend" })
        }
    }

    @Test
    fun unreadableAdConfigKeepsTheStoredIds() {
        openAdId = "stored-open"
        // A value AesTools cannot decrypt leaves openAdId as it was, yet the template still counts
        // as read and appInit becomes true.
        publish("servers-A", "not an encrypted config")
        sync()
        assertEquals("stored-open", openAdId)
        assertTrue(adApp.appInit)
    }

    @Test
    fun failedFetchStillRunsTheBlockAndAsksTheBackend() {
        // Nothing is published, so the fetch fails: appInit stays false, but the callback still
        // runs and the backend's answer is stored.
        PlayedServer { 200 to """{"result":"servers-offline"}""" }.use { server ->
            sync()
            assertFalse(adApp.appInit)
            server.await("/api/keyData")
            assertTrue(waitFor { prefs.getString("firebase_config_servers", null) == "servers-offline" })
        }
    }
}
