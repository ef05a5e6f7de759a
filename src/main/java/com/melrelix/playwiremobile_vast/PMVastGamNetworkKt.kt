@file:JvmName("PMVastGamNetworkKt")

package com.melrelix.playwiremobile_vast

/**
 * Ad request endpoint; PMVastGamNetwork appends the query string to it.
 */
const val baseUrl = "https://pubads.g.doubleclick.net/gampad/ads"
