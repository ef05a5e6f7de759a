/*
 * Wraps a VAST ad as a banner whose view is a mini-player PMVastAdPlayerView built at
 * construction. A context change pauses the player and later resumes it at the saved position;
 * cleanup does nothing.
 */
package com.melrelix.playwiremobile_vast

import android.view.ViewGroup
import com.melrelix.playwiremobile.ads.PMAdDelegate
import com.melrelix.playwiremobile.ads.PMAdLoader
import com.melrelix.playwiremobile.ads.PMBannerAd
import com.melrelix.playwiremobile.ads.PMBannerAdLoader
import com.melrelix.playwiremobile.network.PMNetwork
import com.melrelix.playwiremobile.rendering.PMAdPlayerView

class PMVastBanner(
    override val adLoader: PMAdLoader,
    override val network: PMNetwork
) : PMBannerAd {
    override var delegate: PMAdDelegate? = null
    override val isVideo = true

    /**
     * The loader must be a PMBannerAdLoader, because its context builds the view; any other type
     * makes construction throw.
     */
    private var vastAdPlayerView: PMVastAdPlayerView =
        PMVastAdPlayerView(
            (adLoader as? PMBannerAdLoader)!!.context,
            this,
            PMAdPlayerView.Layout.Type.MINIPLAYER
        )

    override fun cleanup() { }
    override val adView: ViewGroup
        get() = vastAdPlayerView

    override fun willStartContextChange() {
        vastAdPlayerView.pause()
    }

    override fun didEndContextChange() {
        vastAdPlayerView.resume()
    }
}
