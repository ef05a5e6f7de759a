// Stand-in for the host ad SDK (com.melrelix.playwiremobile): the config values that the VAST plug-in reads.
package com.melrelix.playwiremobile.config

data class PMConfig(val app: App? = null) {
    data class App(val storeUrl: String? = null, val publisherUrl: String? = null, val categories: List<String>? = null)
}

class PMConfigUnit

data class PMConfigUnitNetwork(val vast: Vast? = null, val vastGam: VastGam? = null) {
    data class Vast(val url: String? = null)
    data class VastGam(val code: String? = null)
}

class PMConfigNetwork

enum class PMConfigUnitMode { Banner, Interstitial, Native }
