/*
 * Builds the VAST request URL for the ad server by joining one key-value pair per VasGamParam
 * entry with ampersands, in declaration order.
 */
package com.melrelix.playwiremobile_vast

import com.melrelix.playwiremobile.ads.PMAdLoaderConfiguration
import com.melrelix.playwiremobile.config.PMConfig
import com.melrelix.playwiremobile.config.PMConfigUnit
import com.melrelix.playwiremobile.config.PMConfigUnitNetwork

const val baseUrl = "https://pubads.g.doubleclick.net/gampad/ads"

class PMVastGamNetwork : PMVastNetworkBase() {
    override fun getVastUrl(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String {
        var params = ""
        VasGamParam.values().forEach {
            params += "&" + it.toKeyValueString(config, configUnit, configUnitNetwork, loaderConfiguration)
        }
        // Drops the leading ampersand, so the pairs a=1 and b=2 build &a=1&b=2 and return a=1&b=2.
        params = params.substring(1)
        return baseUrl + "?" + params
    }
}
