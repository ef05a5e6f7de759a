/*
 * Interstitial VAST ad whose show call launches PMVastFullScreenAdActivity and passes itself as
 * the ad, leaving the activity to build the player. The delegate starts null and cleanup does
 * nothing.
 */
package com.melrelix.playwiremobile_vast

import android.app.Activity
import com.melrelix.playwiremobile.ads.PMAdDelegate
import com.melrelix.playwiremobile.ads.PMAdLoader
import com.melrelix.playwiremobile.ads.PMInterstitialAd
import com.melrelix.playwiremobile.network.PMNetwork
import com.melrelix.playwiremobile.rendering.PMFullScreenAdActivity

class PMVastInterstitialBase(override val adLoader: PMAdLoader,
                             override val network: PMNetwork) : PMInterstitialAd {
    override var delegate: PMAdDelegate? = null
    override val isVideo = true

    override fun show(activity: Activity) {
        PMFullScreenAdActivity.show(
            activity,
            PMVastFullScreenAdActivity::class.java,
            this
        )
    }

    override fun cleanup() {
    }
}
