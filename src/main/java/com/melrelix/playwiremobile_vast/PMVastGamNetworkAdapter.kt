/*
 * Adapter whose networks are PMVastGamNetwork instances.
 */
package com.melrelix.playwiremobile_vast

import com.melrelix.playwiremobile.network.PMNetwork

@Suppress("unused")
class PMVastGamNetworkAdapter : PMVastNetworkAdapterBase() {
    override fun createNetwork(): PMNetwork {
        return PMVastGamNetwork()
    }
}
