package com.github.shadowsocks

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.github.shadowsocks.ad.HomeNativeAdManager

/**
 * The screen after launch: it shows the home native ad that LaunchActivity preloaded.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * This runs on every resume. LaunchActivityTest shows that a pause and resume still leaves one
     * ad in the container and one counted show.
     */
    override fun onResume() {
        super.onResume()
        // The ad is shown only over a resumed screen, which the lifecycle reports just after onResume.
        lifecycleScope.launchWhenResumed {
            HomeNativeAdManager.instance.setDisplayHomeNativeAdEc(
                this@MainActivity, findViewById<FrameLayout>(R.id.ad_container)
            )
        }
    }
}
