/*
 * Shared adapter behaviour for the VAST networks. It reports itself as always initialized,
 * completes initialize at once and supports only banner and interstitial modes.
 */
package com.melrelix.playwiremobile_vast

import android.content.Context
import com.melrelix.playwiremobile.config.PMConfigNetwork
import com.melrelix.playwiremobile.config.PMConfigUnitMode
import com.melrelix.playwiremobile.network.PMNetworkAdapter

abstract class PMVastNetworkAdapterBase : PMNetworkAdapter {
    override val isInitialized: Boolean
        get() = true

    override fun supportsMode(mode: PMConfigUnitMode): Boolean {
        return mode == PMConfigUnitMode.Banner || mode == PMConfigUnitMode.Interstitial
    }

    override fun initialize(context: Context, config: PMConfigNetwork, onComplete: () -> Unit) {
        // The callback runs synchronously, before initialize returns.
        onComplete()
    }
}
