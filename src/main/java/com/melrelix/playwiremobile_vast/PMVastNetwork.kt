/*
 * VAST network that reads the ad URL straight from the unit's network configuration and offers no
 * banner form.
 */
package com.melrelix.playwiremobile_vast

import com.melrelix.playwiremobile.ads.PMAdLoader
import com.melrelix.playwiremobile.ads.PMAdLoaderConfiguration
import com.melrelix.playwiremobile.ads.PMBannerAd
import com.melrelix.playwiremobile.config.PMConfig
import com.melrelix.playwiremobile.config.PMConfigUnit
import com.melrelix.playwiremobile.config.PMConfigUnitNetwork

@Suppress("unused")
class PMVastNetwork : PMVastNetworkBase() {

    override fun getVastUrl(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String? {
        // Null when the unit network has no vast section or that section has no url.
        return configUnitNetwork.vast?.url
    }

    override fun asBanner(loader: PMAdLoader): PMBannerAd? {
        // Always null, so this network never yields a banner ad.
        return null
    }

}
