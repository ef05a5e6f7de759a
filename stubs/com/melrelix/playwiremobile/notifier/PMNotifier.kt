// Stand-in for the host ad SDK (com.melrelix.playwiremobile): its event notifier.
package com.melrelix.playwiremobile.notifier

enum class PMNEventType { VastNetworkLoadingResultFill, VastNetworkLoadingResultNoFill, VastAdPresentationError }

data class PMNEvent(val type: PMNEventType)

object PMNotifier {
    val listeners = mutableListOf<(PMNEvent, Map<String, Any>) -> Unit>()

    fun notify(event: PMNEvent, data: Map<String, Any>) {
        listeners.forEach { it(event, data) }
    }
}
