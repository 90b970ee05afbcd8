/*
 * Exercises the helpers the ad code leans on: date formatting and the three-day window, weighted
 * server choice, decryption of the server list and ad config, response id parsing, native id
 * rotation, screen scaling and the main-process check. Each test feeds fixed or current-time
 * inputs and checks exact outputs, so the tests double as worked examples of each helper's format.
 */
package com.github.shadowsocks

import android.app.ActivityManager
import android.content.Context
import com.github.shadowsocks.ad.initDisplayMetrics
import com.github.shadowsocks.ad.isMainProcess
import com.github.shadowsocks.bean.VpnServerBean
import com.github.shadowsocks.util.DataUtil
import com.github.shadowsocks.util.DateUtils
import com.github.shadowsocks.util.WeightUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.AdsUtil
import util.AesTools

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val app = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    @Test
    fun datesConvertAndTheThreeDayWindowHolds() {
        val now = System.currentTimeMillis()
        // between3Day holds for two days back but not four, and an unparseable string falls
        // outside the window instead of throwing.
        assertTrue(DateUtils.between3Day(DateUtils.longToString(now - 2 * day)))
        assertFalse(DateUtils.between3Day(DateUtils.longToString(now - 4 * day)))
        assertFalse(DateUtils.between3Day("x"))
        // longToTime counts down from 72 hours by the seconds given: 3661 s, one hour one minute
        // one second, leaves 70:58:59, printed with the same leading spaces and spaced colons.
        assertEquals("    72 : 00 : 00", DateUtils.longToTime(0))
        assertEquals("    70 : 58 : 59", DateUtils.longToTime(3661))
        // The string form keeps whole seconds, so a round trip drops the milliseconds of now.
        assertEquals(now / 1000 * 1000, DateUtils.stringToLong(DateUtils.longToString(now)))
        assertEquals(now / 1000 * 1000, DateUtils.longToDate(now)!!.time)
        assertEquals("2024-02-29", DateUtils.dateToString(DateUtils.stringToDate("2024-02-29 23:59:59"), "yyyy-MM-dd"))
    }

    @Test
    fun weightedChoiceFollowsTheWeights() {
        val light = VpnServerBean().apply { weight = 0 }
        val heavy = VpnServerBean().apply { weight = 999 }
        // The weight-0 entry must come up fewer than 30 times in 1000 draws and the weight-999
        // entry more than 970.
        val draws = List(1000) { WeightUtils.randomWeight(listOf(light, heavy)) }
        assertTrue(draws.count { it === light } < 30)
        assertTrue(draws.count { it === heavy } > 970)
    }

    @Test
    fun encryptedListsAndConfigsAreReadAndResponseIdsParsed() {
        // Lists and configs both arrive as AES text made by AesTools.encrypt. An unreadable list
        // falls back to a bundled one, while an unreadable config gives null.
        val list = DataUtil.getVpnList(AesTools.encrypt("""[{"weight":3},{"weight":1}]"""))
        assertEquals(listOf(3, 1), list.map { it.weight })
        assertNotNull("the bundled list stands in for an unreadable one", DataUtil.getVpnList("unreadable"))

        val config = DataUtil.getConfigUnit(AesTools.encrypt("""{"openAdId":"o-1","allAdClickedServerCount":7}"""))!!
        assertEquals("o-1", config.openAdId)
        assertEquals(7, config.allAdClickedServerCount)
        assertNull(DataUtil.getConfigUnit(AesTools.encrypt("not json")))

        // getResponseId reads the "Response ID" key and gives an empty string when it is missing.
        // It returns fixed messages for null or unparseable input.
        assertEquals("r-1", DataUtil.getResponseId("""{"Response ID":"r-1"}"""))
        assertEquals("", DataUtil.getResponseId("{}"))
        assertEquals("ResponseInfo is null", DataUtil.getResponseId(null))
        assertTrue(DataUtil.getResponseId("oops").startsWith("ResponseInfo parse error"))
    }

    @Test
    fun nativeIdNeverRepeatsTheLastShown() {
        val prefs = app.getSharedPreferences("vpn_shared_preference", Context.MODE_PRIVATE)
        // Over 30 calls, each pick differs from the one before and is recorded under
        // last_showed_native_id in vpn_shared_preference.
        var last = AdsUtil.getNativeId()
        repeat(30) {
            val next = AdsUtil.getNativeId()
            assertNotEquals(last, next)
            assertEquals(next, prefs.getString("last_showed_native_id", null))
            last = next
        }
    }

    @Test
    fun screenIsScaledTo780DpAndTheMainProcessIsKnown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // initDisplayMetrics rescales so the screen is 780 dp high: a 1560-pixel height gives
        // density 2 and densityDpi 320.
        activity.initDisplayMetrics()
        val metrics = activity.resources.displayMetrics
        assertEquals(780f, metrics.heightPixels / metrics.density, 0.01f)
        assertEquals((160 * metrics.heightPixels / 780f).toInt(), metrics.densityDpi)

        assertTrue(app.isMainProcess())
        // When the only process listed for this pid has a :remote suffix, the app no longer counts
        // as the main process.
        val other = ActivityManager.RunningAppProcessInfo("${app.packageName}:remote", android.os.Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(other))
        assertFalse(app.isMainProcess())
    }
}
