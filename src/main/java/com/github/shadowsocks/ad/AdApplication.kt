/*
 * Sets up the app process at startup and tracks its activities so that leaving and returning to
 * the app can be handled. onCreate initializes the libraries and registers this object for
 * activity and process lifecycle callbacks. Created activities are kept in a shared stack, and
 * startedCount follows how many are started. When startedCount falls to zero, a main-thread job
 * finishes every activity except MainActivity and sets wentToBackground. The next
 * onActivityStarted cancels any pending job and, if that flag is set and the stack is not empty,
 * opens LaunchActivity.
 */
package com.github.shadowsocks.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.github.shadowsocks.LaunchActivity
import com.github.shadowsocks.MainActivity
import com.google.android.gms.ads.MobileAds
import com.tencent.mmkv.MMKV
import com.zy.devicelibrary.UtilsApp
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AdApplication : Application(),Application.ActivityLifecycleCallbacks,LifecycleObserver {


    var loadDataTime = 0L

    var appInit = false


    var needRefreshServer = false
    companion object{
        /**
         * Set in onCreate, so it stays null until the Application object has been created.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: AdApplication? = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // getProcessName() only exists from API 28; the main process, whose name equals the
        // package name, keeps the default WebView directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName()
            if (packageName != processName) {
                // 给每个进程的 WebView 的数据目录设置不同的后缀
                WebView.setDataDirectorySuffix(processName)
            }
        }

        MMKV.initialize(this)
        UtilsApp.init(this)
        getLocalNetInfo()
        getInstallReferrer()
        // Registered after library setup, so only activities created after this point enter the
        // stack.
        registerActivityLifecycleCallbacks(this)
        // The completion listener is empty, so the initialization result is not checked.
        MobileAds.initialize(
            this
        ) {}

        // Delivers process-level events to onMoveToForeground, whose body is empty.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Each activity stays in the stack until it is destroyed or removed by the background
        // cleanup.
        stack.add(activity)
    }



    override fun onActivityStarted(activity: Activity) {
        log("onActivityStarted Stack - $activity")
        // startedCount counts started minus stopped activities; zero means no activity is visible.
        startedCount++
        if (job != null){
            // Cancels a cleanup that has not run yet, so a quick return keeps the open activities.
            job?.cancel()
        }
        // returning from background: show the launch screen again
        if (this.wentToBackground) {
            this.wentToBackground = false
            // MainActivity is never removed by the cleanup, so the stack is usually still
            // non-empty here.
            if (stack.isNotEmpty()){
                log("Start LoadingActivity")
                val intent = Intent(activity, LaunchActivity::class.java)
                // NEW_TASK is set because the launch screen is started from a callback, not from
                // the activity's own flow.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
        }
    }
    private var startedCount = 0
    /**
     * Holds the latest pending cleanup; it is replaced each time startedCount reaches zero.
     */
    private var job: Job? = null
    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0){
            if (job != null){
                job?.cancel()
            }
            // app went to background: close everything except MainActivity. The cleanup runs on
            // the main thread after the current callbacks, so an activity that starts first
            // cancels it before it begins.
            job = GlobalScope.launch(Dispatchers.Main) {
                // Iterates over a copy because removing from the stack while iterating it would
                // throw ConcurrentModificationException.
                val list = stack.toMutableList()
                list.forEach {
                    if (it !is MainActivity){
                        it.finish()
                        stack.remove(it)
                        log("onActivityStopped Finish - $activity")
                    }
                }
                // Set only once the cleanup has actually run, so a cancelled job leaves it false
                // and no launch screen follows.
                wentToBackground = true
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        log("onActivityDestroyed Stack Remove - $activity")
        // Removing an activity the cleanup already removed has no effect.
        stack.remove(activity)
    }


    private var wentToBackground = false


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {

    }

    var isFirstOpen = true

    var currentPrepareHost = ""
    var longDelay = true

    private val stack = Stack<Activity>()

    var isVpnConnected = false


}
