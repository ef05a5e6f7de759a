/*
 * Plays the ad media chosen by IMA in a supplied VideoView and reports playback back to the IMA
 * SDK. IMA registers callbacks, calls loadAd to set the current media, then playAd, pauseAd and
 * stopAd; the VideoView listeners set in playAd start the MediaPlayer, and a Timer polls position
 * every 250 ms while playing. Progress, completion and errors go to every registered callback, but
 * only after loadAd has supplied media info. savedAdPosition carries the pause point into the next
 * prepare, and shouldBeMuted decides whether the ad starts silent.
 */
package com.melrelix.playwiremobile_vast

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView

import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.melrelix.playwiremobile.notifier.PMNEvent
import com.melrelix.playwiremobile.notifier.PMNEventType
import com.melrelix.playwiremobile.notifier.PMNotifier

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * This class is part of the work that allows using IMA SDK for video ads using PMAdLoader.
 */
class PMVideoAdPlayer(
    private val context: Context,
    private val videoView: VideoView,
    private val network: PMVastNetworkBase
) : VideoAdPlayer {
    /**
     * Duplicates are kept, and removeCallback drops only the first matching entry, so a callback
     * added twice is notified twice.
     */
    private val videoAdPlayerCallbacks = ArrayList<VideoAdPlayer.VideoAdPlayerCallback>()
    /**
     * Taken from the MediaPlayer on prepare; it is 0 until then, so early progress reports a zero
     * duration.
     */
    private var adDuration = 0
    /**
     * Milliseconds; set by pauseAd, reset by loadAd and applied by a seek on the next prepare.
     */
    private var savedAdPosition = 0
    private var loadedAdMediaInfo: AdMediaInfo? = null

    /**
     * The prepared player, reachable within the module; null before preparation and after stopAd.
     */
    internal var mediaPlayer: MediaPlayer? = null
    internal var shouldBeMuted = true

    // Timer to update ad video progress events on Ads Loader.
    private val POLLING_TIME_MS = 250L
    private val INITIAL_DELAY_MS = 250L
    private var timer: Timer? = null

    override fun addCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback) {
        videoAdPlayerCallbacks.add(videoAdPlayerCallback)
    }

    override fun removeCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback) {
        videoAdPlayerCallbacks.remove(videoAdPlayerCallback)
    }

    /**
     * Only records the media; the URI is not set until playAd, and resetting the position makes a
     * new ad start from 0.
     */
    override fun loadAd(mediaInfo: AdMediaInfo, adPodInfo: AdPodInfo) {
        loadedAdMediaInfo = mediaInfo
        savedAdPosition = 0
    }

    /**
     * Setting the URI makes the VideoView prepare asynchronously, and the listeners below act when
     * it is prepared, fails or completes. Example: an ad paused at 4200 ms and played again is
     * prepared anew and the prepared listener seeks to 4200 before starting.
     */
    override fun playAd(adMediaInfo: AdMediaInfo) {
        videoView.setVideoURI(Uri.parse(adMediaInfo.url))

        videoView.setOnPreparedListener { mediaPlayer ->
            this.mediaPlayer = mediaPlayer
            adDuration = mediaPlayer.duration

            if (savedAdPosition > 0) {
                mediaPlayer.seekTo(savedAdPosition)
            }
            if (shouldBeMuted) {
                mediaPlayer.setVolume(0F, 0F)
            }
            mediaPlayer.start()

            startAdTracking()
        }

        // The lambda returns the helper's true, which tells MediaPlayer the error is handled, so
        // the completion listener is not also fired for this failure.
        videoView.setOnErrorListener { _, _, _ ->
            PMNotifier.notify(
                PMNEvent(PMNEventType.VastAdPresentationError),
                mapOf("vast" to (network.vastUrl ?: ""))
            )
            notifyImaSdkAboutAdError()
        }
        videoView.setOnCompletionListener { notifyImaSdkAboutAdEnded() }
    }

    /**
     * The position is saved before pausing so a later playAd resumes there; stopping the timer
     * ends progress reports while paused.
     */
    override fun pauseAd(adMediaInfo: AdMediaInfo) {
        savedAdPosition = videoView.currentPosition
        videoView.pause()
        stopAdTracking()
    }

    override fun stopAd(mediaInfo: AdMediaInfo) {
        videoView.stopPlayback()
        // stopPlayback releases this player, so it is no longer set.
        mediaPlayer = null
        stopAdTracking()
    }

    override fun release() {
    }

    /**
     * Called from the Timer thread as well as by IMA; position is read live from the VideoView
     * while duration is the value cached at prepare.
     */
    override fun getAdProgress(): VideoProgressUpdate {
        val adPosition: Long = videoView.currentPosition.toLong()
        return VideoProgressUpdate(adPosition, adDuration.toLong())
    }

    /**
     * Returns the raw STREAM_MUSIC volume index, or 1 when no AudioManager is available.
     */
    override fun getVolume(): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return 1

        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * Notifies Ads Loader about ad playback completion. Should be called after the ad or the last ad in ad pod
     * has been completed.
     */
    private fun notifyImaSdkAboutAdEnded() {
        // Copied to a local so the null check and the loop see the same value.
        val loadedAdMediaInfo = this.loadedAdMediaInfo
        if (loadedAdMediaInfo != null) {
            for (callback in videoAdPlayerCallbacks) {
                callback.onEnded(loadedAdMediaInfo)
            }
        }
    }

    /**
     * Notifies Ads Loader about error during video ad playback.
     *
     * @return always true, marking the error as handled
     */
    private fun notifyImaSdkAboutAdError(): Boolean {
        val loadedAdMediaInfo = this.loadedAdMediaInfo
        if (loadedAdMediaInfo != null) {
            for (callback in videoAdPlayerCallbacks) {
                callback.onError(loadedAdMediaInfo)
            }
        }
        return true
    }

    /**
     * Notifies Ads Loader about ad progress events.
     */
    private fun notifyImaSdkAboutAdProgress(adProgress: VideoProgressUpdate) {
        val loadedAdMediaInfo = this.loadedAdMediaInfo
        if (loadedAdMediaInfo != null) {
            for (callback in videoAdPlayerCallbacks) {
                callback.onAdProgress(loadedAdMediaInfo, adProgress)
            }
        }
    }

    /** Starts to get ad progress events during ad playback. */
    private fun startAdTracking() {
        // The guard keeps one timer at a time; pauseAd and stopAd clear it so the next prepare
        // starts a fresh one.
        if (timer != null) {
            return
        }
        timer = Timer()
        val updateTimerTask: TimerTask = object : TimerTask() {
            override fun run() {
                val adProgress: VideoProgressUpdate = getAdProgress()
                notifyImaSdkAboutAdProgress(adProgress)
            }
        }
        // The first report comes 250 ms after start, then one every 250 ms on the Timer's own
        // thread, so a 10 s ad yields about 40 reports.
        timer?.schedule(updateTimerTask, INITIAL_DELAY_MS, POLLING_TIME_MS)
    }

    private fun stopAdTracking() {
        // A cancelled Timer cannot be scheduled again, so it is dropped and a new one is made on
        // the next start.
        timer?.cancel()
        timer = null
    }
}
