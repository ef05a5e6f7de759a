// Stand-in for Google's IMA SDK: plays one ad through the plug-in's VideoAdPlayer and reports its events on the main thread.
package com.google.ads.interactivemedia.v3.api

import android.os.Handler
import android.os.Looper
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.impl.data.zzc

class AdsManager(
    private val display: AdDisplayContainer,
    mediaFile: String,
    private val clickThrough: String?
) : VideoAdPlayer.VideoAdPlayerCallback {
    private val media = AdMediaInfo(mediaFile)
    private val main = Handler(Looper.getMainLooper())
    private val errorListeners = mutableListOf<AdErrorEvent.AdErrorListener>()
    private val eventListeners = mutableListOf<AdEvent.AdEventListener>()
    private var started = false

    fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) {
        errorListeners.add(listener)
    }

    fun addAdEventListener(listener: AdEvent.AdEventListener) {
        eventListeners.add(listener)
    }

    /**
     * The settings are ignored in this stub, unlike IMA, which applies them, for example whether
     * to preload.
     */
    fun init(settings: AdsRenderingSettings) {
        display.player.loadAd(media, AdPodInfo())
        display.player.addCallback(this)
        display.container.setOnClickListener { fire(AdEvent.AdEventType.CLICKED, zzc(clickThrough)) }
        fire(AdEvent.AdEventType.LOADED)
    }

    fun start() {
        display.player.playAd(media)
    }

    fun discardAdBreak() {
        display.player.stopAd(media)
    }

    fun destroy() {
        display.player.stopAd(media)
        display.player.removeCallback(this)
    }

    override fun onAdProgress(adMediaInfo: AdMediaInfo, videoProgressUpdate: VideoProgressUpdate) {
        main.post {
            if (!started) {
                started = true
                dispatch(AdEvent.AdEventType.STARTED, null)
            }
            dispatch(AdEvent.AdEventType.AD_PROGRESS, null)
        }
    }

    /**
     * Only ALL_ADS_COMPLETED follows the end here, unlike IMA, which also fires COMPLETED for the
     * ad.
     */
    override fun onEnded(adMediaInfo: AdMediaInfo) = fire(AdEvent.AdEventType.ALL_ADS_COMPLETED)

    override fun onError(adMediaInfo: AdMediaInfo) {
        main.post { errorListeners.forEach { it.onAdError(AdErrorEvent()) } }
    }

    private fun fire(type: AdEvent.AdEventType, ad: Ad? = null) {
        main.post { dispatch(type, ad) }
    }

    private fun dispatch(type: AdEvent.AdEventType, ad: Ad?) {
        eventListeners.forEach { it.onAdEvent(AdEvent(type, ad)) }
    }
}
