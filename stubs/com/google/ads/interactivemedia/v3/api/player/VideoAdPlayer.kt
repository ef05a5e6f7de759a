// Stand-in for Google's IMA SDK: the player contract that the VAST plug-in implements.
package com.google.ads.interactivemedia.v3.api.player

import com.google.ads.interactivemedia.v3.api.AdPodInfo

interface VideoAdPlayer {
    /**
     * IMA's callback also declares onPlay, onPause, onResume, onLoaded, onBuffering and
     * onVolumeChanged, which this stub leaves out.
     */
    interface VideoAdPlayerCallback {
        fun onAdProgress(adMediaInfo: AdMediaInfo, videoProgressUpdate: VideoProgressUpdate)
        fun onEnded(adMediaInfo: AdMediaInfo)
        fun onError(adMediaInfo: AdMediaInfo)
    }

    fun addCallback(videoAdPlayerCallback: VideoAdPlayerCallback)
    fun removeCallback(videoAdPlayerCallback: VideoAdPlayerCallback)
    fun loadAd(mediaInfo: AdMediaInfo, adPodInfo: AdPodInfo)
    fun playAd(adMediaInfo: AdMediaInfo)
    fun pauseAd(adMediaInfo: AdMediaInfo)
    fun stopAd(mediaInfo: AdMediaInfo)
    fun release()
    fun getAdProgress(): VideoProgressUpdate
    fun getVolume(): Int
}

class AdMediaInfo(val url: String)

class VideoProgressUpdate(val currentTimeMs: Long, val durationMs: Long) {
    companion object {
        @JvmField
        val VIDEO_TIME_NOT_READY = VideoProgressUpdate(-1, -1)
    }
}

fun interface ContentProgressProvider {
    fun getContentProgress(): VideoProgressUpdate
}
