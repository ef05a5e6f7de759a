/*
 * Full-screen activity that plays a VAST ad in a PMVastAdPlayerView, pausing the ad content when
 * the activity pauses and resuming it when the activity returns.
 */
package com.melrelix.playwiremobile_vast

import com.melrelix.playwiremobile.rendering.PMAdPlayerView
import com.melrelix.playwiremobile.rendering.PMFullScreenAdActivity

class PMVastFullScreenAdActivity: PMFullScreenAdActivity() {

    override fun setupPlayerView() {
        // fullScreenAd must be set before this runs, or the non-null assertion throws.
        adPlayerView =
            PMVastAdPlayerView(this, fullScreenAd!!, PMAdPlayerView.Layout.Type.FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()
        resumeAdContent()
    }

    override fun onPause() {
        super.onPause()
        pauseAdContent()
    }
}
