package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.rx2androidnetworking.Rx2AndroidNetworking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Starts the app, not a test (Surefire does not pick this name; run it by name, see README):
 * the backend stand-in starts first, on this machine, and prints each event that arrives; then
 * Robolectric, the host, creates the manifest's Application, launches the manifest's launcher
 * activity and runs the main looper in step with the clock, starting each activity that the app
 * starts. It prints each screen that opens and each ad that shows, in order, and closes a
 * full-screen ad after two seconds, as its user would.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    private val printed = mutableSetOf<Any>()
    private var current: ActivityController<out Activity>? = null
    /**
     * Long.MAX_VALUE keeps elapsed - mainAt negative until an activity that the app starts is
     * opened, so the three-second stop cannot fire early.
     */
    private var mainAt = Long.MAX_VALUE

    companion object {
        /**
         * A relative path, resolved against the working directory of the run.
         */
        private val backend = BackendServer(File("stubs/server-list.txt"))

        /** Before the host creates the app, which asks the location service at once. */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend.start()
            System.setProperty(Rx2AndroidNetworking.BASE_URL_PROPERTY, backend.baseUrl)
            System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, File("stubs/remote-config.json").absolutePath)
            println("backend: listening on ${backend.baseUrl}")
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("app: ${app.javaClass.simpleName} created by the host")

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launcher)
        var adShownAt = -1L
        var elapsed = 0L
        // Stops 3 s after the last opened activity if the current one is MainActivity, or else
        // after 20 s of loop time.
        while (elapsed < 20_000 && !(current?.get() is MainActivity && elapsed - mainAt > 3000)) {
            // Real time passes for the backend and network threads, as well as for the idled main
            // looper.
            Thread.sleep(100)
            idle(100)
            elapsed += 100
            // Each started intent is taken once, and opening it restarts the three-second wait.
            shadowOf(app).nextStartedActivity?.let { open(it); mainAt = elapsed }
            val dialog = shownAd()
            // printed.add is false for a dialog already seen, so each ad is printed once and
            // adShownAt keeps its first sighting.
            if (dialog != null && printed.add(dialog)) {
                println("ad: full-screen ${label(dialog.window!!.decorView)} shown")
                adShownAt = elapsed
            }
            // Closes 2 s of loop time after the first sighting. The check repeats each step until
            // the dialog is gone.
            if (dialog != null && elapsed - adShownAt >= 2000) {
                println("user closes the full-screen ad")
                closeAd()
            }
            current?.get()?.window?.decorView?.let { printNativeAds(it) }
        }
        // Half a second of real time before backend.events is counted, for uploads still on their
        // way.
        Thread.sleep(500)
        println("done after ${elapsed / 1000.0} s on ${current?.get()?.javaClass?.simpleName}; " +
            "the backend kept ${backend.events.size} events")
    }

    private fun open(intent: Intent) {
        val previous = current
        val name = intent.component!!.className
        println("screen: ${name.substringAfterLast('.')}")
        current = Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, intent).setup()
        // Only a finishing activity is torn down. One that stays is kept underneath, as in a back
        // stack.
        if (previous != null && previous.get().isFinishing) previous.pause().stop().destroy()
    }

    private fun printNativeAds(view: View) {
        if (view is NativeAdView && printed.add(view)) {
            println("ad: native ${label(view)} shown on ${current!!.get().javaClass.simpleName}")
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) printNativeAds(view.getChildAt(i))
        }
    }

    /** The first text of the ad, its label or headline. */
    private fun label(view: View): String? = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { label(view.getChildAt(it)) }
        else -> null
    }
}
