package com.github.shadowsocks

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.github.shadowsocks.ad.HomeInterstitialManager
import com.github.shadowsocks.ad.HomeNativeAdManager
import com.github.shadowsocks.ad.LoadingInterstitialManager
import com.github.shadowsocks.ad.ResultNativeAdManager
import com.github.shadowsocks.ad.ServerNativeAdManager
import com.github.shadowsocks.ad.StartOpenManager
import com.github.shadowsocks.ad.interstitialAdHomeId
import com.github.shadowsocks.ad.interstitialLoadingId
import com.github.shadowsocks.ad.nativeAdHomeId
import com.github.shadowsocks.ad.nativeAdResultId
import com.github.shadowsocks.ad.nativeAdServerId
import com.github.shadowsocks.ad.openAdId
import com.rx2androidnetworking.Rx2AndroidNetworking
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import util.AesTools
import util.AesUtil
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.Collections

/** Ad unit ids in the form the ad service accepts. */
const val OPEN_ID = "ca-app-pub-1000000000000001/1000000001"
const val HOME_NATIVE_ID = "ca-app-pub-1000000000000001/1000000002"

/**
 * This moves the main looper's clock ahead by millis and runs whatever falls due; no real time
 * passes.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * The ad managers are process-wide singletons: each test starts them empty, with every placement
 * blocked by an empty id until the test gives it one.
 */
fun resetAds() {
    openAdId = ""
    interstitialLoadingId = ""
    nativeAdHomeId = ""
    interstitialAdHomeId = ""
    nativeAdServerId = ""
    nativeAdResultId = ""
    StartOpenManager.instance.destroyAds()
    // Each manager's ad and flags are cleared together, so no load or show state carries over from
    // an earlier test.
    HomeNativeAdManager.instance.apply { homeNativeAd = null; whetherToShowEc = false; isLoadingEc = false }
    ServerNativeAdManager.instance.apply { serverNativeAd = null; whetherToShowEc = false; isLoadingEc = false }
    ResultNativeAdManager.instance.apply { resultNativeAd = null; whetherToShowEc = false; isLoadingEc = false }
    HomeInterstitialManager.instance.apply { homeInterAd = null; whetherToShowEc = false; isLoadingEc = false; activityVisible = true }
    LoadingInterstitialManager.getInstance().apply { loadingInterAd = null; whetherToShowEc = false; isLoadingEc = false }
}

/** The full-screen ad on screen, if any. */
fun shownAd(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Taps the shown ad's close button, as its user would. */
fun closeAd() {
    // This fails with a null error when no ad is showing; the close button is found by its
    // ad_close tag.
    shownAd()!!.window!!.decorView.findViewWithTag<View>("ad_close").performClick()
    idle(100)
}

/** Runs the main looper's due work until [done] holds, for up to five seconds of real time. */
fun waitFor(done: () -> Boolean): Boolean {
    // This uses a real-time limit, unlike idle, because network replies arrive on other threads;
    // the sleep lets them land between looper passes.
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/**
 * A test's own server on this machine, which the app reaches through the networking base URL: each
 * request is kept (path and body) and answered with the status and body that [answer] gives.
 */
class PlayedServer(answer: (path: String) -> Pair<Int, String>) : AutoCloseable {
    val requests: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 takes any free port, and the bound port is read back for the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The list is synchronized because HttpServer handles each exchange off the test
            // thread.
            requests.add(path to exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val (status, body) = answer(path)
            val bytes = body.toByteArray()
            // HttpServer treats -1 as no body, while 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // From here on, the app's requests come to this server; each new server replaces the last
        // one's URL.
        System.setProperty(Rx2AndroidNetworking.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    /** The body of the first request to [path] that passes [match], waiting up to five seconds. */
    fun await(path: String, match: (String) -> Boolean = { true }): String {
        var body: String? = null
        waitFor {
            // The copy is made under the list's lock, which iterating a synchronized list
            // requires.
            body = synchronized(requests) { requests.firstOrNull { it.first == path && match(it.second) } }?.second
            body != null
        }
        return body ?: throw AssertionError("no request to $path")
    }

    /** The first uploaded event that passes [match], decrypted with the app's key. */
    fun event(match: (JSONObject) -> Boolean): JSONObject = decrypt(await("/api/event") { match(decrypt(it)) })

    /**
     * The body is form-encoded as log= followed by the URL-encoded ciphertext; a body that fails
     * to decrypt throws.
     */
    private fun decrypt(body: String) =
        JSONObject(AesUtil.decrypt(URLDecoder.decode(body.substringAfter("log="), "UTF-8"), AesTools.KEY)!!)

    override fun close() = server.stop(0)
}
