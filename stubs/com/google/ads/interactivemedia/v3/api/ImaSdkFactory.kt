// Stand-in for Google's IMA SDK: the factory and the plain settings objects that the VAST plug-in creates.
package com.google.ads.interactivemedia.v3.api

import android.content.Context
import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer

class ImaSdkFactory private constructor() {
    companion object {
        private val instance = ImaSdkFactory()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun createAdDisplayContainer(container: ViewGroup, player: VideoAdPlayer) = AdDisplayContainer(container, player)
    }

    fun createImaSdkSettings() = ImaSdkSettings()
    /**
     * Context and settings are ignored in this stub, unlike IMA, whose loader uses both.
     */
    fun createAdsLoader(context: Context, settings: ImaSdkSettings, container: AdDisplayContainer) = AdsLoader(container)
    fun createAdsRequest() = AdsRequest()
    fun createAdsRenderingSettings() = AdsRenderingSettings()
}

class ImaSdkSettings

class AdDisplayContainer(val container: ViewGroup, val player: VideoAdPlayer)

class AdsRequest {
    var adTagUrl: String? = null
    var contentProgressProvider: ContentProgressProvider? = null
}

class AdsRenderingSettings {
    var enablePreloading = false
    var uiElements: Set<String> = emptySet()
}
