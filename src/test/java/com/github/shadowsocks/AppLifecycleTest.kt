/*
 * Drives app-wide behaviour outside any single ad: what happens when every activity goes to the
 * background and comes back, and how the install referrer is fetched, stored and reported. The
 * referrer test fakes the store through Robolectric's package manager and service binding, and
 * reads the uploaded events from a PlayedServer.
 */
package com.github.shadowsocks

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.github.shadowsocks.ad.getInstallReferrer
import com.github.shadowsocks.ad.referrerString
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Empties every ad id first, so no ad load or show gets in the way of the activity flow.
     */
    @Before
    fun setUp() = resetAds()

    @Test
    fun backFromBackgroundFinishesAllButMainAndOpensLaunchOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Stopping both puts the app in the background, which finishes LaunchActivity and leaves
        // MainActivity running, checked again after a 200 ms pause.
        main.pause().stop()
        launch.pause().stop()
        assertTrue(waitFor { launch.get().isFinishing })
        Thread.sleep(200)
        assertFalse(main.get().isFinishing)
        // Drains the starts recorded so far, so the next read sees only what the return to the
        // foreground starts.
        while (shadowOf(app).nextStartedActivity != null) continue

        // Returning to the foreground starts LaunchActivity, and another activity starting right
        // after does not start it again.
        main.start()
        assertEquals(LaunchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull("once", shadowOf(app).nextStartedActivity)
    }

    @Test
    fun storeReferrerIsStoredOnceAndSentAndNoStoreSendsFeatureNotSupported() {
        PlayedServer { 200 to "{}" }.use { server ->
            getInstallReferrer()
            // With no store installed the referrer call fails, and the failure is still uploaded
            // as a Referrer event with FEATURE_NOT_SUPPORTED in currency.
            assertEquals("Referrer", server.event { it.optString("currency") == "FEATURE_NOT_SUPPORTED" }.getString("status"))

            // Once the store answers, the referrer goes into referrerString and is uploaded under
            // position AppChannel with the referrer in currency. A later, different referrer does
            // not replace it.
            playStore("utm_source=fb4a&gclid=1")
            getInstallReferrer()
            idle(100)
            assertEquals("utm_source=fb4a&gclid=1", referrerString)
            assertEquals("AppChannel", server.event { it.optString("currency") == referrerString }.getString("position"))

            playStore("utm_source=other")
            getInstallReferrer()
            idle(100)
            assertEquals("stored once", "utm_source=fb4a&gclid=1", referrerString)
        }
    }

    /** Plays the store: its package, its referrer service and the service's answer. */
    private fun playStore(referrer: String) {
        // Installs the store package, registers its referrer service for the bind action, and
        // makes any bind to that intent receive the stub below. The stub answers every request
        // with the given referrer under install_referrer.
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(app.packageManager)
        @Suppress("DEPRECATION")
        packageManager.installPackage(PackageInfo().apply {
            packageName = component.packageName
            versionCode = 90_000_000
            applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
        })
        packageManager.addServiceIfNotPresent(component)
        val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        packageManager.addIntentFilterForService(component, IntentFilter(action))
        val service = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(action).setComponent(component), component, service)
    }
}
