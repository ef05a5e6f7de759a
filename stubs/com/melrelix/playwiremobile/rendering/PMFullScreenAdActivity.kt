// Stand-in for the host ad SDK (com.melrelix.playwiremobile): the full-screen activity that shows an ad.
package com.melrelix.playwiremobile.rendering

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.melrelix.playwiremobile.ads.PMAd

abstract class PMFullScreenAdActivity : Activity() {

    companion object {
        private var nextAd: PMAd? = null

        fun show(activity: Activity, activityClass: Class<out PMFullScreenAdActivity>, ad: PMAd) {
            nextAd = ad
            activity.startActivity(Intent(activity, activityClass))
        }
    }

    var fullScreenAd: PMAd? = null
    var adPlayerView: PMAdPlayerView? = null

    abstract fun setupPlayerView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullScreenAd = nextAd
        nextAd = null
        setupPlayerView()
        setContentView(adPlayerView)
    }

    fun pauseAdContent() {
        adPlayerView?.holdCloseButton()
    }

    fun resumeAdContent() {
        adPlayerView?.restartCloseButton()
    }
}
