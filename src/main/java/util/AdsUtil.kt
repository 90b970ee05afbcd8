/*
 * Picks a native ad unit ID at random from a fixed list of five, skipping the one stored in shared
 * preferences as last shown, then saves the pick there so the next call avoids it.
 */
package util

import android.content.Context

import com.github.shadowsocks.ad.AdApplication as App

import timber.log.Timber

object AdsUtil {

    const val TYPE_AD_NATIVE = 1//原生

    const val TYPE_AD_INTERSTITIAL = 2


    fun getNativeId(): String? {
        val nativeAdIdList = mutableListOf<String>()
        nativeAdIdList.add("YOUR_ADMOB_NATIVE_AD_UNIT_ID_1")
        nativeAdIdList.add("YOUR_ADMOB_NATIVE_AD_UNIT_ID_2")
        nativeAdIdList.add("YOUR_ADMOB_NATIVE_AD_UNIT_ID_3")
        nativeAdIdList.add("YOUR_ADMOB_NATIVE_AD_UNIT_ID_4")
        nativeAdIdList.add("YOUR_ADMOB_NATIVE_AD_UNIT_ID_5")
        Timber.tag("--->").e("nativeAdIdList == $nativeAdIdList")
         val spf = App.instance?.getSharedPreferences(
            "vpn_shared_preference",
            Context.MODE_PRIVATE
        )
        val lastAdId = spf?.getString("last_showed_native_id", null)
        // Avoid showing the same ad unit twice in a row
        val otherAdIds = nativeAdIdList.filter {
            it!= lastAdId
        }

        val randomNativeAdId = otherAdIds.random()

        spf?.edit()?.putString("last_showed_native_id",randomNativeAdId)?.apply()

        Timber.tag("--->").e("getNativeId randomNativeAdId == $randomNativeAdId")
        return randomNativeAdId
    }


}
