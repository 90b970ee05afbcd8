/*
 * Checks what the event upload sends and what the network helpers store, against a PlayedServer
 * that each test instance starts on a free local port. The server answers from answers by path.
 * Events are read back decrypted from /api/event and matched by uid, since one test can send
 * several and their arrival order is not asserted.
 */
package com.github.shadowsocks

import com.github.shadowsocks.ad.AdsPositionEvent
import com.github.shadowsocks.ad.AppEventType
import com.github.shadowsocks.ad.adApp
import com.github.shadowsocks.ad.adReqLog
import com.github.shadowsocks.ad.getLocalNetInfo
import com.github.shadowsocks.ad.getServerList
import com.github.shadowsocks.ad.localInfo
import com.google.android.gms.ads.AdValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventUploadTest {

    /**
     * Per-path replies for the running test; a path with no entry gets 200 and an empty JSON
     * object.
     */
    private var answers = mutableMapOf<String, Pair<Int, String>>()
    private val server = PlayedServer { answers[it] ?: (200 to "{}") }

    @After
    fun tearDown() {
        server.close()
        adApp.isVpnConnected = false
    }

    @Test
    fun eventArrivesEncryptedWithEventLocationDeviceAndAppFields() {
        // localInfo holds the location reply as raw JSON text, and each of its fields is copied
        // into the event.
        localInfo = """{"country":"NL","city":"Delft","hostname":"h.example","ip":"203.0.113.7",""" +
            """"region":"ZH","org":"AS1 Org","postal":"2611","timezone":"Europe/Amsterdam"}"""
        adReqLog(AppEventType.AdsLoad.name, AdsPositionEvent.HomeNativeEvent.eventName, "ad-1", content = "2 sec - AdLoad")

        val event = server.event { it.optString("uid") == "ad-1" }
        assertEquals("AdsLoad", event.getString("status"))
        assertEquals("Home Native", event.getString("position"))
        assertEquals("2 sec - AdLoad", event.getString("errorInfo"))
        // ips takes the number before " sec" in a load's text, so "2 sec - AdLoad" gives "2",
        // while errorInfo keeps the whole text.
        assertEquals("2", event.getString("ips"))
        // The package, version and device values are those of the Robolectric build and device.
        for ((key, value) in listOf("country" to "NL", "city" to "Delft", "hostname" to "h.example",
                "ip" to "203.0.113.7", "region" to "ZH", "org" to "AS1 Org", "postal" to "2611",
                "timezone" to "Europe/Amsterdam", "pkg" to "com.github.shadowsocks", "appVersionCode" to "1.0",
                "model" to "robolectric", "brand" to "robolectric", "androidVersionCode" to "15")) {
            assertEquals(key, value, event.getString(key))
        }
        assertTrue(event.getString("aid").isNotEmpty())
        assertFalse(event.getBoolean("usingProxyPort"))
    }

    @Test
    fun paidEventCarriesItsValueWithTheCurrentHost() {
        adApp.currentPrepareHost = "host-a"
        // The AdValue's currency, precision and micros land in currency, iprecision and cicros,
        // and a paid event's ips is the current prepare host. The response id and info go to
        // orgvpn and hostnamevpn.
        adReqLog(AppEventType.AdsValue.name, AdsPositionEvent.StartOpenEvent.eventName, "ad-2",
            AdValue(1, "EUR", 2500), "", "resp-1", "{info}")

        val event = server.event { it.optString("uid") == "ad-2" }
        assertEquals("EUR", event.getString("currency"))
        assertEquals(1, event.getInt("iprecision"))
        assertEquals(2500L, event.getLong("cicros"))
        assertEquals("host-a", event.getString("ips"))
        assertEquals("resp-1", event.getString("orgvpn"))
        assertEquals("{info}", event.getString("hostnamevpn"))
    }

    @Test
    fun eachEventStatusKeepsItsTextInItsOwnField() {
        // Unparseable location text does not stop the upload; the location fields are simply
        // absent.
        localInfo = "not json"
        adApp.currentPrepareHost = "host-b"
        adApp.isVpnConnected = true
        // Each status places its text differently: a connect's text goes to ips, a referrer's to
        // currency and a failure's only to errorInfo. A load without text sets neither field.
        AppEventType.ConnectedSuccess.name.adReqLog("p1", "c-1", null, "1.5")
        AppEventType.Referrer.name.adReqLog("p2", "r-1", null, "utm_source=x")
        AppEventType.ReqAdsFailure.name.adReqLog("p3", "f-1", null, "3 sec - no fill")
        AppEventType.AdsLoad.name.adReqLog("p4", "n-1", null, null)

        val connected = server.event { it.optString("uid") == "c-1" }
        assertEquals("1.5", connected.getString("ips"))
        // With the VPN marked connected, ipvpn carries the current prepare host.
        assertEquals("host-b", connected.getString("ipvpn"))
        assertFalse("unreadable location info is left out", connected.has("country"))
        assertEquals("utm_source=x", server.event { it.optString("uid") == "r-1" }.getString("currency"))
        val failure = server.event { it.optString("uid") == "f-1" }
        assertEquals("3 sec - no fill", failure.getString("errorInfo"))
        assertFalse(failure.has("ips"))
        val noText = server.event { it.optString("uid") == "n-1" }
        assertFalse(noText.has("errorInfo") || noText.has("ips"))
    }

    @Test
    fun locationReplyIsStoredAndAnEmptyOneKeepsTheOld() {
        answers["/json"] = 200 to """{"ip":"203.0.113.9"}"""
        getLocalNetInfo()
        assertTrue(waitFor { localInfo == """{"ip":"203.0.113.9"}""" })

        answers["/json"] = 200 to ""
        server.requests.clear()
        getLocalNetInfo()
        server.await("/json")
        // After the second request arrives, five seconds of looper work let any late callback run
        // before checking that the empty reply left the stored text alone.
        waitFor { false }
        assertEquals("""{"ip":"203.0.113.9"}""", localInfo)
    }

    @Test
    fun serverListHandsOnTheResultAndNullOnAnError() {
        answers["/api/keyData"] = 200 to """{"result":"encrypted-list"}"""
        val results = mutableListOf<String?>()
        // The callback gets the reply's result string, and gets null when the server answers with
        // an error status such as 500.
        getServerList { results.add(it) }
        assertTrue(waitFor { results.size == 1 })
        assertEquals("encrypted-list", results[0])

        answers["/api/keyData"] = 500 to "{}"
        getServerList { results.add(it) }
        assertTrue(waitFor { results.size == 2 })
        assertNull(results[1])
    }
}
