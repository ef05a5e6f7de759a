// Stand-in for the host ad SDK (com.melrelix.playwiremobile): only the ad types that the VAST plug-in uses.
package com.melrelix.playwiremobile.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.melrelix.playwiremobile.network.PMNetwork

interface PMAdDelegate {
    fun onAdImpressed(ad: PMAd) {}
    fun onAdClicked(ad: PMAd) {}
}

interface PMAd {
    val adLoader: PMAdLoader
    val network: PMNetwork
    var delegate: PMAdDelegate?
    val isVideo: Boolean
    fun cleanup()

    fun notifyAdImpressed() {
        delegate?.onAdImpressed(this)
    }

    fun notifyAdClicked() {
        delegate?.onAdClicked(this)
    }
}

interface PMInterstitialAd : PMAd {
    fun show(activity: Activity)
}

interface PMBannerAd : PMAd {
    val adView: ViewGroup
    fun willStartContextChange()
    fun didEndContextChange()
}

interface PMAdLoader

class PMBannerAdLoader(val context: Context) : PMAdLoader

class PMAdLoaderConfiguration(val targeting: PMTargeting?)

class PMTargeting {
    var appCategories: List<String>? = null
    private val pairs = LinkedHashMap<String, String>()

    fun add(map: Map<String, String>?) {
        map?.let { pairs.putAll(it) }
    }

    /** The added pairs and, when set, the app categories joined with commas under one key. */
    val targeting: Map<String, String>
        get() = appCategories?.let { pairs + ("app_categories" to it.joinToString(",")) } ?: pairs
}
