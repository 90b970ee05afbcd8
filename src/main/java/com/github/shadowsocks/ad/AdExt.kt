/*
 * Keeps the app's ad and launch settings in top-level properties backed by MMKV, fetches remote
 * settings, uploads event logs and sorts users by their install referrer. loadFireBaseData fetches
 * Remote Config and writes ad unit ids and flags into those properties. It stores the server
 * string in shared preferences, falling back to getServerList, and then runs the caller's block.
 * adReqLog builds an AdLogBean and passes it down the commonInfo chain, which adds location from
 * localInfo (filled by getLocalNetInfo), the VPN host, and device and app fields, then encrypts
 * and posts it. getInstallReferrer stores the referrer once, and isPayUser, adInterLimit and
 * isAutoC read it together with payUserModel and isAuto.
 */
package com.github.shadowsocks.ad

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSON
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.github.shadowsocks.bean.AdLogBean
import com.github.shadowsocks.bean.LocalInfo
import com.github.shadowsocks.bean.LocalServerBean
import com.github.shadowsocks.util.DataUtil
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.rx2androidnetworking.Rx2AndroidNetworking
import com.tencent.mmkv.MMKV
import com.zy.devicelibrary.utils.FileUtils
import com.zy.devicelibrary.utils.OtherUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.concurrent.thread

import util.AesTools
import util.CommonUtils

/**
 * Resolved on first access and cached after that, so later changes to AdApplication.instance are
 * not seen; the !! throws NullPointerException if the instance is still null at that first access.
 */
val adApp by lazy { AdApplication.instance!! }
/**
 * Built from adApp on first use, so it carries the same rule: it must not be touched before
 * AdApplication.instance is set.
 */
val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(adApp) }
/**
 * A fresh lookup on every read, bound to the application context rather than to an activity, so
 * inflated views get no activity theme.
 */
val globalLayoutInflater: LayoutInflater
    get() = LayoutInflater.from(adApp)

// Logging is a no-op.
fun String.log() {
}

/**
 * Raw JSON text written by getLocalNetInfo and parsed by commonLocalInfo; it reads as an empty
 * string until the first successful fetch.
 */
var localInfo: String?
    get() = MMKV.defaultMMKV().getString("localInfo", "")
    set(localInfo) {
        MMKV.defaultMMKV().putString("localInfo", localInfo)
    }

var vpnInfo: String?
    get() = MMKV.defaultMMKV().getString("vpnInfo", "")
    set(vpnInfo) {
        MMKV.defaultMMKV().putString("vpnInfo", vpnInfo)
    }

/**
 * The ad unit id getters fall back to a placeholder id when the key was never written, and the ?:
 * "" turns a null from MMKV into an empty string so the type can stay non-null; loadFireBaseData
 * overwrites these on a successful parse.
 */
var nativeAdHomeId: String
    get() = MMKV.defaultMMKV()
        .getString("nativeAdHomeId", "YOUR_NATIVE_AD_HOME_ID") ?: ""
    set(nativeAdHomeId) {
        MMKV.defaultMMKV().putString("nativeAdHomeId", nativeAdHomeId)
    }

/**
 * Show and click counters start at 0 and persist across launches, because every setter writes
 * through to MMKV at once.
 */
var nativeAdHomeShowCount: Int
    get() = MMKV.defaultMMKV().getInt("nativeAdHomeShowCount", 0)
    set(nativeAdHomeShowCount) {
        MMKV.defaultMMKV().putInt("nativeAdHomeShowCount", nativeAdHomeShowCount)
    }

var nativeAdHomeClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("nativeAdHomeClickedCount", 0)
    set(nativeAdHomeClickedCount) {
        MMKV.defaultMMKV().putInt("nativeAdHomeClickedCount", nativeAdHomeClickedCount)
    }

var interstitialAdHomeId: String
    get() = MMKV.defaultMMKV()
        .getString("interstitialAdHomeId", "YOUR_INTERSTITIAL_AD_HOME_ID") ?: ""
    set(interstitialHomeId) {
        MMKV.defaultMMKV().putString("interstitialAdHomeId", interstitialHomeId)
    }

var interstitialAdHomeShowCount: Int
    get() = MMKV.defaultMMKV().getInt("interstitialAdHomeShowCount", 0)
    set(interstitialAdHomeShowCount) {
        MMKV.defaultMMKV().putInt("interstitialAdHomeShowCount", interstitialAdHomeShowCount)
    }

var interstitialAdHomeClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("interstitialAdHomeClickedCount", 0)
    set(interstitialAdHomeClickedCount) {
        MMKV.defaultMMKV().putInt("interstitialAdHomeClickedCount", interstitialAdHomeClickedCount)
    }

/**
 * Defaults to false until a parsed remote config supplies a value.
 */
var interstitialAdHomeBlock: Boolean
    get() = MMKV.defaultMMKV().getBoolean("interstitialAdHomeBlock", false)
    set(interstitialAdHomeShow) {
        MMKV.defaultMMKV().putBoolean("interstitialAdHomeBlock", interstitialAdHomeShow)
    }

var nativeAdServerId: String
    get() = MMKV.defaultMMKV()
        .getString("nativeAdServerId", "YOUR_NATIVE_AD_SERVER_ID") ?: ""
    set(NativeAdServerId) {
        MMKV.defaultMMKV().putString("nativeAdServerId", NativeAdServerId)
    }

var nativeAdServerShowCount: Int
    get() = MMKV.defaultMMKV().getInt("nativeAdServerShowCount", 0)
    set(nativeAdServerShowCount) {
        MMKV.defaultMMKV().putInt("nativeAdServerShowCount", nativeAdServerShowCount)
    }

var nativeAdServerClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("nativeAdServerClickedCount", 0)
    set(nativeAdServerClickedCount) {
        MMKV.defaultMMKV().putInt("nativeAdServerClickedCount", nativeAdServerClickedCount)
    }

var nativeAdResultId: String
    get() = MMKV.defaultMMKV()
        .getString("nativeAdResultId", "YOUR_NATIVE_AD_RESULT_ID") ?: ""
    set(nativeAdResultId) = MMKV.defaultMMKV().putString("nativeAdResultId", nativeAdResultId)

var nativeAdResultShowCount: Int
    get() = MMKV.defaultMMKV().getInt("nativeAdResultShowCount", 0)
    set(nativeAdResultShowCount) = MMKV.defaultMMKV().putInt(
        "nativeAdResultShowCount",
        nativeAdResultShowCount
    )

var nativeAdResultClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("nativeAdResultClickedCount", 0)
    set(nativeAdResultClickedCount) {
        MMKV.defaultMMKV().putInt("nativeAdResultClickedCount", nativeAdResultClickedCount)
    }

var interstitialAdResultId: String
    get() = MMKV.defaultMMKV()
        .getString("interstitialAdResultId", "YOUR_INTERSTITIAL_LOADING_AD_ID") ?: ""
    set(interstitialResultId) {
        MMKV.defaultMMKV().putString("interstitialAdResultId", interstitialResultId)
    }

var interstitialAdResultShowCount: Int
    get() = MMKV.defaultMMKV().getInt("interstitialAdResultShowCount", 0)
    set(interstitialAdResultShowCount) {
        MMKV.defaultMMKV().putInt("interstitialAdResultShowCount", interstitialAdResultShowCount)
    }

var interstitialAdResultClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("interstitialAdResultClickedCount", 0)
    set(interstitialAdResultClickedCount) {
        MMKV.defaultMMKV().putInt(
            "interstitialAdResultClickedCount",
            interstitialAdResultClickedCount
        )
    }

var openAdId: String
    get() = MMKV.defaultMMKV().getString("openAdId", "YOUR_OPEN_AD_ID") ?: ""
    set(openAdId) {
        MMKV.defaultMMKV().putString("openAdId", openAdId)
    }

var openAdShowCount: Int
    get() = MMKV.defaultMMKV().getInt("openAdShowCount", 0)
    set(openAdShowCount) {
        MMKV.defaultMMKV().putInt("openAdShowCount", openAdShowCount)
    }

var openAdClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("openAdClickedCount", 0)
    set(openAdClickedCount) {
        MMKV.defaultMMKV().putInt("openAdClickedCount", openAdClickedCount)
    }

var interstitialLoadingId: String
    get() = MMKV.defaultMMKV()
        .getString("interstitialLoadingId", "YOUR_INTERSTITIAL_LOADING_AD_ID") ?: ""
    set(interstitialLoadingId) {
        MMKV.defaultMMKV().putString("interstitialLoadingId", interstitialLoadingId)
    }

var interstitialLoadingShowCount: Int
    get() = MMKV.defaultMMKV().getInt("interstitialLoadingShowCount", 0)
    set(interstitialShowCount) {
        MMKV.defaultMMKV().putInt("interstitialLoadingShowCount", interstitialShowCount)
    }

var interstitialLoadingClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("interstitialLoadingClickedCount", 0)
    set(interstitialLoadingClickedCount) {
        MMKV.defaultMMKV().putInt(
            "interstitialLoadingClickedCount",
            interstitialLoadingClickedCount
        )
    }


/**
 * Defaults to true, as resultCache and foreverBlock do, until loadFireBaseData copies the value
 * from the parsed config.
 */
var interstitialResultBackBlock: Boolean
    get() = MMKV.defaultMMKV().getBoolean("interstitialResultBackBlock", true)
    set(interstitialResultBackBlock) {
        MMKV.defaultMMKV().putBoolean("interstitialResultBackBlock", interstitialResultBackBlock)
    }

var resultCache: Boolean
    get() = MMKV.defaultMMKV().getBoolean("resultCache", true)
    set(resultCache) {
        MMKV.defaultMMKV().putBoolean("resultCache", resultCache)
    }

var allAdShowCount: Int
    get() = MMKV.defaultMMKV().getInt("allAdShowCount", 0)
    set(allAdShowCount) {
        MMKV.defaultMMKV().putInt("allAdShowCount", allAdShowCount)
    }

var allAdClickedCount: Int
    get() = MMKV.defaultMMKV().getInt("allAdClickedCount", 0)
    set(allAdClickedCount) {
        MMKV.defaultMMKV().putInt("allAdClickedCount", allAdClickedCount)
    }

/**
 * Defaults to 500 until the remote config replaces it.
 */
var allAdClickedServerCount: Int
    get() = MMKV.defaultMMKV().getInt("allAdClickedServerCount", 500)
    set(allAdClickedServerCount) {
        MMKV.defaultMMKV().putInt("allAdClickedServerCount", allAdClickedServerCount)
    }

/**
 * Reads as the string "0", not null, when it was never set.
 */
var adShowCurrentDate: String?
    get() = MMKV.defaultMMKV().getString("adShowCurrentDate", "0")
    set(adShowCurrentDate) {
        MMKV.defaultMMKV().putString("adShowCurrentDate", adShowCurrentDate)
    }

var foreverBlock: Boolean
    get() = MMKV.defaultMMKV().getBoolean("foreverBlock", true)
    set(foreverBlock) {
        MMKV.defaultMMKV().putBoolean("foreverBlock", foreverBlock)
    }

/**
 * Empty until getInstallReferrer stores the first non-empty referrer; isPayUser and adInterLimit
 * both treat empty as an unknown source.
 */
var referrerString: String?
    get() = MMKV.defaultMMKV().getString("referrerString", "")
    set(referrerString) {
        MMKV.defaultMMKV().putString("referrerString", referrerString)
    }

/**
 * Defaults to "1", which makes adInterLimit return true before any remote config has arrived; the
 * value comes from the "yoyo_user" key.
 */
var payUserModel: String?
    get() = MMKV.defaultMMKV().getString("payUserModel", "1")
    set(payUserModel) {
        MMKV.defaultMMKV().putString("payUserModel", payUserModel)
    }

var firstLaunch: Boolean
    get() = MMKV.defaultMMKV().getBoolean("firstLaunch", true)
    set(firstLaunch) {
        MMKV.defaultMMKV().putBoolean("firstLaunch", firstLaunch)
    }


/**
 * Defaults to false, set from "yoyo_auto", and only matters together with isPayUser in isAutoC.
 */
var isAuto: Boolean
    get() = MMKV.defaultMMKV().getBoolean("isAuto", false)
    set(isAuto) {
        MMKV.defaultMMKV().putBoolean("isAuto", isAuto)
    }

/**
 * The receiver is the event status. How content is stored depends on that status:
 * ConnectedSuccess puts it in ips, Referrer in currency, AdsLoad in errorInfo, and anything else
 * in errorInfo. A null content sets none of these fields.
 */
fun String.adReqLog(
    adPosition: String,
    adId: String? = null,
    adValue: AdValue? = null,
    content: String? = "",
    responseId: String? = "",
    responseInfo: String? = ""
) {
    val bean = AdLogBean()
    // The device id comes from FileUtils on every call, so it is read again for each event.
    bean.aid = FileUtils.getSDDeviceTxt()
    bean.position = adPosition
    bean.status = this
    bean.uid = adId
    content?.let {
        if (AppEventType.ConnectedSuccess.name == this) {
            bean.ips = content
        } else if (AppEventType.Referrer.name == this) {
            bean.currency = content
        } else if (AppEventType.AdsLoad.name == this) {
            bean.errorInfo = content
            // Empty content is skipped here, so ips is only derived from real text. Example:
            // content "1.2 sec load" splits at "sec" into "1.2 " and " load", and the first part
            // with spaces removed gives ips "1.2". Text without "sec" is used whole, with spaces
            // removed.
            if (content.isNotEmpty())
                bean.ips = content.split("sec")[0].replace(" ", "")
        } else {
            bean.errorInfo = content
        }
    }
    adId?.let {
        bean.uid = adId
    }
    // A paid event takes ips from the current host. This replaces any ips set from content above.
    adValue?.let {
        // These overwrite the currency set for a Referrer event and the host values set from
        // content, because this block runs last.
        bean.currency = adValue.currencyCode
        bean.iprecision = adValue.precisionType
        bean.cicros = adValue.valueMicros
        bean.ips = adApp.currentPrepareHost
        bean.orgvpn = responseId
        bean.hostnamevpn = responseInfo
    }
    // commonInfo fills the rest of the bean and also sends it, so every field must be set before
    // this call.
    commonInfo(this, bean)
}


/**
 * Order matters: deviceInfo ends by calling appInfo, which uploads the bean. Location and VPN
 * fields therefore have to be filled first, and anything set after deviceInfo would not be sent.
 */
private fun commonInfo(eventName: String, bean: AdLogBean) {
    commonLocalInfo(eventName, bean)
    commonVpnInfo(eventName, bean)
    deviceInfo(eventName, bean)
}

private fun commonLocalInfo(eventName: String, bean: AdLogBean) {
    try {
        // Gson returns null for empty input, so a never-fetched localInfo leaves the location
        // fields unset. Malformed JSON throws, and the catch below ignores it with the same
        // result.
        val localInfoBean = Gson().fromJson(localInfo, LocalInfo::class.java)
        localInfoBean?.let {
            bean.apply {
                country = localInfoBean.country
                city = localInfoBean.city
                hostname = localInfoBean.hostname
                ip = localInfoBean.ip
                region = localInfoBean.region
                org = localInfoBean.org
                postal = localInfoBean.postal
                timezone = localInfoBean.timezone
            }
        }
    } catch (e: java.lang.Exception) {

    }
}

private fun commonVpnInfo(eventName: String, bean: AdLogBean) {
    // ipvpn is only filled while connected; otherwise it keeps whatever value AdLogBean starts
    // with.
    if (adApp.isVpnConnected) {
        bean.ipvpn = adApp.currentPrepareHost
    }
}

private fun deviceInfo(eventName: String, bean: AdLogBean) {
    bean.apply {
        model = Build.MODEL
        brand = Build.BRAND
        androidVersionCode = Build.VERSION.RELEASE
        simulator = OtherUtils.isEmulator()
        usingVpn = OtherUtils.checkVPN()
        usingProxyPort = OtherUtils.getIsWifiProxy()
    }
    appInfo(eventName, bean)
}

/**
 * Adds the package name and version name, then serialises the whole bean with fastjson, encrypts
 * it with AesTools and posts it as the form field "log".
 */
private fun appInfo(
    eventName: String,
    bean: AdLogBean
) {
    bean.apply {
        pkg = adApp.packageName
        appVersionCode = CommonUtils.getPackageVersionName(adApp)
    }
    // The upload runs off the calling thread. Both the success and error handlers are empty, so a
    // failed upload is dropped with no retry and the caller is never told.
    thread {
        Rx2AndroidNetworking.post("https://vpn-backend.example/api/event")
            .addBodyParameter("log", AesTools.encrypt(JSON.toJSONString(bean)))
            .build()
            .stringObservable
            .subscribeOn(Schedulers.newThread())
            .doOnNext { }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { })
    }
}

/**
 * Fetches the device's public network details as JSON. An empty reply is filtered out so it cannot
 * overwrite a stored value, and errors go to the no-op log.
 */
fun getLocalNetInfo() {
    thread {
        Rx2AndroidNetworking.get("https://ipinfo.io/json")
            .build()
            .stringObservable
            .subscribeOn(Schedulers.newThread())
            .filter { it.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ r -> localInfo = r }, { e -> "Error : ${e.message}".log() })
    }
}

/**
 * Applies remote settings and then calls block on both the success and the failure paths. Server
 * text is kept in the "vpn_shared_preference" file, while ad ids go to MMKV.
 */
fun AppCompatActivity.loadFireBaseData(block: () -> Unit) {
    val sharedPreferences = getSharedPreferences("vpn_shared_preference", Context.MODE_PRIVATE)

    val mFirebaseRemoteConfig = Firebase.remoteConfig
    // Resetting clears previously fetched and activated values, so the fetch that follows does not
    // start from cached settings.
    mFirebaseRemoteConfig.reset()
    mFirebaseRemoteConfig.fetchAndActivate()
        .addOnCompleteListener(this) { task ->
            "Sync Firebase".log()
            if (task.isSuccessful) {
                // appInit is only set when the fetch succeeds; the failure path leaves it
                // unchanged.
                adApp.appInit = true

                val yoyoServers =
                    mFirebaseRemoteConfig["yoyo_servers"].asString()

                val adConfigData =
                    mFirebaseRemoteConfig["Yo_ad_config_rebuild"].asString()
                adConfigData.log()
                // The remote flag "yoyo_block_configure" is stored in MMKV under a different key,
                // "Build_Configure".
                MMKV.defaultMMKV().putBoolean(
                    "Build_Configure",
                    mFirebaseRemoteConfig["yoyo_block_configure"].asBoolean()
                )
                // Compares the new server text with the stored text before the store below
                // replaces it; moving the store earlier would make this always false. When nothing
                // is stored yet, the long literal default is what gets compared.
                adApp.needRefreshServer = (
                    yoyoServers != sharedPreferences.getString(
                        "firebase_config_servers",
                        "l714eHIF/ltbWztml4JhnfuxfmTzCuZVsVJzFCRKGWbhPgrs+AaejXvtwPDoEYulKBTeq1lvqgD5xhC9xFygdnMXM5JkTBjoUHJFtFkdcs1YJ4Sudnv6Cwg1isYE1gtbL7+vd/++aA66ExEPwMZxMBie+4B/NJP/5ABUqKT8CeoEKmLgUhC1/re7Tq6Ly6XULyuUHGZgd82MEvGiWzRY+OozzYV/LqEpa5PgucACR7n7sX5k8wrmVbFScxQkShlm4T4K7PgGno177cDw6BGLpSgU3qtZb6oA+cYQvcRcoHZzFzOSZEwY6FByRbRZHXLNWCeErnZ7+gsINYrGBNYLWy+/r3f/vmgOuhMRD8DGcTDBXGci2aE4ADJRhKy1admvNb+cd2G4nOCTcbNQblnUxZAGhCnA7q05NO30VpceObmtgOsbHOQyGX7uy+o9zmcxutKGW82hqgV3sQeClofsvW/Dnx7X/O+DTnCijJXLMFjor2knEICl9qX72g1tR3IllqB2B7jmeoBgm3EMmoOdH0R6IYcoNxAxI2SLDhMGB3eiUDZElymYGFooTA/4c1aEXK9QQPHmrz5Rj6B30t51qwbFZFQc70VQDoXyIuyeCiNPRjl1xttIIF6yBF4kdg889bxZ4RM7P3TfgW0dNMnEZw=="
                    )
                )

                // Records when this successful sync happened.
                adApp.loadDataTime = System.currentTimeMillis()


                payUserModel =
                    mFirebaseRemoteConfig["yoyo_user"].asString()

                isAuto =
                    mFirebaseRemoteConfig["yoyo_auto"].asBoolean()

                // When Remote Config has no server text, the backend list is fetched instead and
                // only non-empty results are stored. block below runs without waiting for that
                // fetch.
                if (TextUtils.isEmpty(yoyoServers)) {
                    getServerList {
                        it?.let {
                            if (!TextUtils.isEmpty(it))
                                sharedPreferences.edit()
                                    .putString("firebase_config_servers", it)
                                    .apply()
                        }
                    }
                } else {
                    sharedPreferences.edit()
                        .putString("firebase_config_servers", yoyoServers)
                        .apply()

                }

                // If parsing fails, the previously stored ids and flags stay in effect.
                val config = DataUtil.getConfigUnit(adConfigData)
                if (config == null) {
                    "Firebase Ads Parse Error".log()
                } else {
                    ("Open Ad Id : " + config.openAdId).log()
                    openAdId = config.openAdId
                    interstitialLoadingId = config.interstitialLoadingId
                    nativeAdHomeId = config.nativeAdHomeId
                    interstitialAdHomeId = config.interstitialAdHomeId
                    interstitialAdHomeBlock = config.interstitialAdHomeBlock
                    nativeAdServerId = config.nativeAdServerId
                    nativeAdResultId = config.nativeAdResultId
                    interstitialAdResultId = config.interstitialAdResultId
                    interstitialResultBackBlock = config.interstitialResultBackBlock
                    resultCache = config.resultCache
                    allAdClickedServerCount = config.allAdClickedServerCount
                    foreverBlock = config.foreverBlock
                }
                // Runs after the ids are stored, so code in block reads the new values.
                block()
            } else {
                // Failure path: the ad ids and flags are left unchanged, and the server list is
                // requested from the backend.
                getServerList {
                    it?.let {
                        if (!TextUtils.isEmpty(it))
                            sharedPreferences.edit()
                                .putString("firebase_config_servers", it)
                                .apply()
                    }
                }
                block()
            }
        }
    // A second fetch is started here that has only a failure listener. When it fails it requests
    // the server list on its own, separately from the listener above.
    mFirebaseRemoteConfig.fetchAndActivate().addOnFailureListener {
        getServerList {
            it?.let {
                if (!TextUtils.isEmpty(it))
                    sharedPreferences.edit().putString("firebase_config_servers", it)
                        .apply()
            }
        }
    }

}

/**
 * Posts to the backend and passes result to server on the main thread. An empty reply is filtered
 * out, so server is then never called. A network or parse error calls server(null).
 */
fun getServerList(server: (result: String?) -> Unit) {
    thread {
        Rx2AndroidNetworking.post("https://vpn-backend.example/api/keyData")
            .build()
            .stringObservable
            .subscribeOn(Schedulers.newThread())
            .filter { it.isNotEmpty() }
            .map { JSON.parseObject(it, LocalServerBean::class.java) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ s -> server(s.result) }, { e -> server(null) })
    }
}

/**
 * Matches the name of the process that owns the current pid against the package name. If that pid
 * is not listed, the name is "" and the result is false.
 */
fun Context.isMainProcess(): Boolean {
    val pid = android.os.Process.myPid()
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val process =
        activityManager.runningAppProcesses.firstOrNull { it.pid == pid }?.processName ?: ""
    return packageName == process
}

fun getInstallReferrer() {
    // Only one referrer is ever kept, so a stored value skips the whole lookup.
    if (!referrerString.isNullOrEmpty()) return
    try {
        val referrerClient = InstallReferrerClient.newBuilder(adApp).build()
        "referrerClient startConnection".log()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val response = referrerClient.installReferrer
                            val referrer: String = response?.installReferrer ?: ""
                            // Checked again because another call may have stored a value while
                            // this one was connecting; an empty referrer is never stored.
                            if (referrerString.isNullOrEmpty() && referrer.isNotEmpty()) {
                                referrerString = referrer
                                // Logged only when the referrer is first stored, so each install
                                // sends the PayUser event at most once.
                                if (isPayUser()) {
                                    firebaseAnalytics.logEvent(AppEventType.PayUser.name, Bundle())
                                }
                                // Since the status is Referrer, adReqLog puts this content in the
                                // currency field.
                                AppEventType.Referrer.name.adReqLog(
                                    AdsPositionEvent.AppChannel.eventName,
                                    null, null, referrerString
                                )
                            }
                        } catch (e: Throwable) {
                        }
                    }
                    // Responses other than the three handled here, such as a developer error, are
                    // ignored without logging.
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        AppEventType.Referrer.name.adReqLog(
                            AdsPositionEvent.AppChannel.eventName,
                            null, null, "SERVICE_UNAVAILABLE"
                        )
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        //The Install Referrer Service is not supported in the current version of the Google Play Store.
                        AppEventType.Referrer.name.adReqLog(
                            AdsPositionEvent.AppChannel.eventName,
                            null, null, "FEATURE_NOT_SUPPORTED"
                        )
                    }

                }
                // The client is not used again after its answer, so its service binding is
                // released here.
                referrerClient.endConnection()
            }

            // A disconnect is only logged; the code here does not reconnect.
            override fun onInstallReferrerServiceDisconnected() {
                AppEventType.Referrer.name.adReqLog(
                    AdsPositionEvent.AppChannel.eventName,
                    null, null, "Install Referrer Service Disconnected"
                )
            }
        })
    } catch (e: Exception) {
        "Exception : ${e.message}".log()
    }
}

/**
 * All checks ignore case. An empty referrer gives false. Otherwise the result is true if any
 * marker is present, or if the text lacks the organic Play source string. Example:
 * "utm_source=google-play&utm_medium=organic" gives false, while any other text without that
 * string gives true.
 */
fun isPayUser(): Boolean {
    val referrer = referrerString
    if (referrer.isNullOrEmpty()) return false
    return referrer.contains("fb4a", true)
            || referrer.contains("gclid", true)
            || referrer.contains("not%20set", true)
            || referrer.contains("youtubeads", true)
            || referrer.contains("%7B%22", true)
            || !referrer.contains("utm_source=google-play&utm_medium=organic", true)
}

/**
 * payUserModel picks the rule. "1" always gives true; otherwise an empty referrer gives false; "2"
 * needs "fb4a" in the referrer; "3" uses isPayUser; any other value gives false. Example: model
 * "2" with referrer "gclid=x" gives false.
 */
fun adInterLimit(): Boolean {
    val referrer = referrerString
    return when {
        payUserModel == "1" -> true
        referrer.isNullOrEmpty() -> false
        payUserModel == "2" -> referrer.contains("fb4a", true)
        payUserModel == "3" -> isPayUser()
        else -> false
    }
}

/**
 * Both the referrer test and the remote "yoyo_auto" flag must hold.
 */
fun isAutoC(): Boolean {
    return isPayUser() && isAuto
}

/**
 * Rescales the activity's metrics in place so that the screen height equals 780 dp. Example:
 * heightPixels 2340 gives density 3.0 and densityDpi 480. Views inflated before this call keep the
 * sizes computed from the old density.
 */
fun Activity.initDisplayMetrics() {
    val displayMetrics = resources.displayMetrics
    displayMetrics.density = (displayMetrics.heightPixels / 780f)
    displayMetrics.scaledDensity = (displayMetrics.heightPixels / 780f)
    displayMetrics.densityDpi = (160 * (displayMetrics.heightPixels / 780f)).toInt()
}
