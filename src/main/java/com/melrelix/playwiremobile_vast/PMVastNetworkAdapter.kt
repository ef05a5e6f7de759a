/*
 * Adapter whose networks are PMVastNetwork instances.
 */
package com.melrelix.playwiremobile_vast

import com.melrelix.playwiremobile.network.PMNetwork

@Suppress("unused")
class PMVastNetworkAdapter : PMVastNetworkAdapterBase() {
    override fun createNetwork(): PMNetwork {
        return PMVastNetwork()
    }
}
