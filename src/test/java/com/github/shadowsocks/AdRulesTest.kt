/*
 * Checks the ad rules kept in the ad package's shared globals: which positions checkAdsBlockState
 * blocks, how shows and clicks are counted, when the daily reset runs, and how the install
 * referrer decides pay users and the interstitial limit. Each test writes the globals directly and
 * then reads a rule's answer. Later assertions see every value set before them, so the order of
 * assignments inside a test matters.
 */
package com.github.shadowsocks

import com.github.shadowsocks.ad.AdsPositionEvent
import com.github.shadowsocks.ad.adApp
import com.github.shadowsocks.ad.adInterLimit
import com.github.shadowsocks.ad.adShowCurrentDate
import com.github.shadowsocks.ad.addClickedCount
import com.github.shadowsocks.ad.addShowCount
import com.github.shadowsocks.ad.allAdClickedCount
import com.github.shadowsocks.ad.allAdClickedServerCount
import com.github.shadowsocks.ad.allAdShowCount
import com.github.shadowsocks.ad.checkAdCurrentDate
import com.github.shadowsocks.ad.checkAdsBlockState
import com.github.shadowsocks.ad.foreverBlock
import com.github.shadowsocks.ad.interstitialAdHomeBlock
import com.github.shadowsocks.ad.interstitialResultBackBlock
import com.github.shadowsocks.ad.isAuto
import com.github.shadowsocks.ad.isAutoC
import com.github.shadowsocks.ad.isPayUser
import com.github.shadowsocks.ad.nativeAdHomeClickedCount
import com.github.shadowsocks.ad.nativeAdHomeId
import com.github.shadowsocks.ad.nativeAdHomeShowCount
import com.github.shadowsocks.ad.openAdClickedCount
import com.github.shadowsocks.ad.openAdShowCount
import com.github.shadowsocks.ad.payUserModel
import com.github.shadowsocks.ad.referrerString
import com.github.shadowsocks.util.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {

    /**
     * The rule functions take a position's event name, not the enum value.
     */
    private val open = AdsPositionEvent.StartOpenEvent.eventName
    private val homeNative = AdsPositionEvent.HomeNativeEvent.eventName
    private val homeInter = AdsPositionEvent.HomeInterstitialEvent.eventName
    private val loadingInter = AdsPositionEvent.LoadingInterstitialEvent.eventName
    private val resultInter = AdsPositionEvent.ResultBackInterstitial.eventName

    @Test
    fun eachQuotaBlocksItsPositions() {
        interstitialResultBackBlock = false
        // Before any count or flag is set, none of the five positions is blocked.
        assertFalse(listOf(open, homeNative, homeInter, loadingInter, resultInter).any { checkAdsBlockState(it) })
        openAdShowCount = 9
        assertFalse(checkAdsBlockState(open))
        openAdShowCount = 10
        // The open ad blocks at 10 shows, not at 9, and that count blocks only its own position,
        // as the home native line shows.
        assertTrue("10 shows a day", checkAdsBlockState(open))
        assertFalse(checkAdsBlockState(homeNative))

        // An empty ad unit id blocks a position on its own, while the home and result-back
        // interstitials also have block flags of their own.
        nativeAdHomeId = ""
        assertTrue("no id", checkAdsBlockState(homeNative))
        interstitialAdHomeBlock = true
        assertTrue(checkAdsBlockState(homeInter))
        interstitialResultBackBlock = true
        assertTrue(checkAdsBlockState(resultInter))

        // The loading interstitial follows adInterLimit: with no referrer stored, mode "2" blocks
        // it and mode "1" lets it through.
        payUserModel = "2"
        assertTrue("the referrer limit", checkAdsBlockState(loadingInter))
        payUserModel = "1"
        assertFalse(checkAdsBlockState(loadingInter))

        // With allAdShowCount at allAdClickedServerCount (3 and 3), every position is blocked,
        // even a name outside AdsPositionEvent.
        allAdClickedServerCount = 3
        allAdShowCount = 3
        assertTrue("the global limit", checkAdsBlockState(loadingInter) && checkAdsBlockState("Home VPN"))
    }

    @Test
    fun showsAndClicksRaiseThePositionAndTheTotal() {
        // A show or click raises its position's count and the total, while an unknown name raises
        // only the total. So three shows give a show total of 3 and two clicks a click total of 2.
        addShowCount(open)
        addShowCount(homeNative)
        addShowCount("Home VPN")
        addClickedCount(homeNative)
        addClickedCount("Home VPN")
        assertEquals(listOf(1, 1, 3), listOf(openAdShowCount, nativeAdHomeShowCount, allAdShowCount))
        assertEquals(listOf(0, 1, 2), listOf(openAdClickedCount, nativeAdHomeClickedCount, allAdClickedCount))
    }

    @Test
    fun newDayResetsCountsOnlyOnceSyncedAndForeverBlockKeepsTheClickTotal() {
        // Puts every count at the given value under a past date, so the next checkAdCurrentDate
        // sees a new day.
        fun count(shows: Int) {
            adShowCurrentDate = "2000-01-01"
            openAdShowCount = shows
            nativeAdHomeClickedCount = shows
            allAdShowCount = shows
            allAdClickedCount = shows
        }
        count(5)
        // Without appInit the date check leaves counts alone, even on a new day.
        adApp.appInit = false
        checkAdCurrentDate()
        assertEquals(5, openAdShowCount)

        adApp.appInit = true
        // With foreverBlock set, a new day zeroes the daily counts and the show total and stores
        // today's date, but keeps the click total at 5.
        foreverBlock = true
        checkAdCurrentDate()
        assertEquals(listOf(0, 0, 0, 5), listOf(openAdShowCount, nativeAdHomeClickedCount, allAdShowCount, allAdClickedCount))
        assertEquals(DateUtils.longToString(System.currentTimeMillis(), "yyyy-MM-dd"), adShowCurrentDate)
        // A second check on the same day leaves the counts as they are.
        openAdShowCount = 2
        checkAdCurrentDate()
        assertEquals("same day", 2, openAdShowCount)

        count(4)
        // Without foreverBlock the click total is reset as well, from 4 to 0.
        foreverBlock = false
        checkAdCurrentDate()
        assertEquals(0, allAdClickedCount)
        adApp.appInit = false
    }

    @Test
    fun referrerDecidesPayUserInterLimitAndAuto() {
        // Stores a referrer and a mode, then answers the pair (isPayUser, adInterLimit).
        fun referrer(value: String, mode: String): Pair<Boolean, Boolean> {
            referrerString = value
            payUserModel = mode
            return isPayUser() to adInterLimit()
        }
        // No referrer is never a pay user, yet mode "1" still allows the limit. A plain organic
        // store referrer is no pay user, but adding gclid makes it one. Mode "2" allows the
        // upper-case FB4A source and not another, and mode "4" refuses even fb4a.
        assertEquals(false to true, referrer("", "1"))
        assertEquals(false to false, referrer("", "2"))
        assertEquals(false to false, referrer("utm_source=google-play&utm_medium=organic", "3"))
        assertEquals(true to true, referrer("utm_source=google-play&utm_medium=organic&gclid=x", "3"))
        assertEquals(true to false, referrer("utm_source=other", "2"))
        assertEquals(true to true, referrer("utm_source=FB4A", "2"))
        assertEquals(true to false, referrer("utm_source=fb4a", "4"))

        // With isAuto set, isAutoC is true while the fb4a referrer from above is stored and false
        // once the referrer is empty.
        isAuto = true
        assertTrue(isAutoC())
        referrerString = ""
        assertFalse(isAutoC())
    }
}
