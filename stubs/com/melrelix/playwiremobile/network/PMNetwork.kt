// Stand-in for the host ad SDK (com.melrelix.playwiremobile): the network contracts that the VAST plug-in implements.
package com.melrelix.playwiremobile.network

import android.content.Context
import com.melrelix.playwiremobile.ads.PMAdLoader
import com.melrelix.playwiremobile.ads.PMAdLoaderConfiguration
import com.melrelix.playwiremobile.ads.PMBannerAd
import com.melrelix.playwiremobile.ads.PMInterstitialAd
import com.melrelix.playwiremobile.config.PMConfig
import com.melrelix.playwiremobile.config.PMConfigNetwork
import com.melrelix.playwiremobile.config.PMConfigUnit
import com.melrelix.playwiremobile.config.PMConfigUnitMode
import com.melrelix.playwiremobile.config.PMConfigUnitNetwork

interface PMNetwork {
    val isSuccess: Boolean

    fun load(
        context: Context,
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?,
        onComplete: () -> Unit
    )

    fun asInterstitial(loader: PMAdLoader): PMInterstitialAd?
    fun asBanner(loader: PMAdLoader): PMBannerAd?
}

interface PMNetworkAdapter {
    val isInitialized: Boolean
    fun supportsMode(mode: PMConfigUnitMode): Boolean
    fun initialize(context: Context, config: PMConfigNetwork, onComplete: () -> Unit)
    fun createNetwork(): PMNetwork
}
