/*
 * Plays a VAST ad inside the shared ad player frame by placing the network's view in the content
 * container and driving its ads manager. startAdContent registers error and event listeners, then
 * initialises the manager. The LOADED event starts playback, STARTED reveals the controls and the
 * close button, AD_PROGRESS updates the countdown and ALL_ADS_COMPLETED closes the view. Mute
 * handling keeps the system music stream volume, the player volume and audio focus in step. pause
 * and resume save and restore the playback position.
 */
package com.melrelix.playwiremobile_vast

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.impl.data.zzc
import com.melrelix.playwiremobile.ads.PMAd
import com.melrelix.playwiremobile.rendering.PMAdPlayerView

class PMVastAdPlayerView(context: Context,
                         ad: PMAd,
                         layout: PMAdPlayerView.Layout.Type
) :
    PMAdPlayerView(context, ad, layout) {

    /**
     * Null when the ad's network is not a VAST network; each method then skips its VAST-specific
     * steps.
     */
    private val vastNetwork: PMVastNetworkBase?
        get() = ad.network as? PMVastNetworkBase

    private var audioManager: AudioManager? = null

    /**
     * Music stream volume to restore on unmute; it is taken at construction and again each time
     * the ad is muted.
     */
    private var savedStreamVolume: Int? = null

    private val currentStreamVolume: Int?
        get() = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)

    private val maxStreamVolume: Int?
        get() = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    private val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        savedStreamVolume = currentStreamVolume

        // The listener ignores focus changes; the same instance is passed to both the request and
        // the abandon call so the system can match them.
        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }
    }

    override fun setupLayout() {
        super.setupLayout()

        // Controls stay hidden until the STARTED event, even when no VAST network is present.
        setShowControls(false)

        val vastNetwork = vastNetwork ?: return

        adContentContainer.addView(vastNetwork.viewGroup)
    }

    override fun setupLayoutRules(orientation: Int) {
        super.setupLayoutRules(orientation)

        val vastNetwork = vastNetwork ?: return

        val adParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The network view keeps its own size and is centred in the container.
        adParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        vastNetwork.viewGroup?.layoutParams = adParams
    }

    override fun startAdContent() {
        super.startAdContent()

        val vastNetwork = vastNetwork ?: return
        val adsManager = vastNetwork.adsManager ?: return

        // On any ad error the current ad break is discarded instead of played.
        adsManager.addAdErrorListener {
            adsManager.discardAdBreak()
        }

        // The listeners are added before init so that events fired once loading begins reach them.
        adsManager.addAdEventListener { adEvent ->
            when (adEvent.type) {
                AdEvent.AdEventType.LOADED -> {
                    // Playback and the impression report both wait for LOADED.
                    adsManager.start()
                    ad.notifyAdImpressed()
                }
                // The click-through URL is opened only when the event's ad exposes one, but the
                // click is reported either way.
                AdEvent.AdEventType.CLICKED -> {
                    (adEvent.ad as? zzc)?.getClickThruUrl()?.let { url ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        context.startActivity(intent)
                    }
                    ad.notifyAdClicked()
                }
                AdEvent.AdEventType.STARTED -> {
                    stopLoading()
                    val totalTime = this.vastNetwork?.videoView?.duration ?: 0
                    // Duration and close delay are both cut to whole thousands before comparing. A
                    // duration of 15500 and a timeToClose of 5000 give 15 > 5, so close shows; a
                    // duration of 4800 gives 4, so it stays hidden. A missing view counts as 0.
                    val showCloseButton = totalTime / 1000 > timeToClose / 1000
                    setShowControls(true)
                    setShowClose(showCloseButton)
                    startCloseButtonAnimation()
                }
                AdEvent.AdEventType.AD_PROGRESS -> {
                    // Remaining time is truncated: a duration of 30000 at position 12400 gives 17,
                    // and no view gives 0.
                    val remainingTime = this.vastNetwork?.videoView?.let { videoView ->
                        (videoView.duration - videoView.currentPosition) / 1000
                    } ?: 0
                    setCountdown(remainingTime)
                }
                // Audio focus is released before close, which also destroys the ads manager.
                AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                    abandonAudioFocus()
                    close()
                }
                else -> {
                    // Do nothing
                }
            }
        }

        // Preloading is on and the set of IMA UI elements is empty, so the only controls shown are
        // this view's own.
        val adsRenderSettings =
            ImaSdkFactory.getInstance().createAdsRenderingSettings().apply {
                enablePreloading = true
                uiElements = emptySet()
            }

        adsManager.init(adsRenderSettings)

        // The loading state lasts until STARTED calls stopLoading.
        startLoading()
    }

    override fun close() {
        // The ads manager is destroyed before the base close runs.
        vastNetwork?.adsManager?.destroy()

        super.close()
    }

    override fun onMutePressed() {
        super.onMutePressed()

        // The player's mute flag follows isMuted as it stands after the base handler runs.
        vastNetwork?.videoAdPlayer?.shouldBeMuted = isMuted

        if (isMuted) {
            abandonAudioFocus()

            // The current stream volume is saved before the player is silenced, so that unmuting
            // can restore it.
            savedStreamVolume = currentStreamVolume
            setVolume(0f)
        } else {
            // Without an AudioManager the max falls back to 2, giving a fallback of 1 and a player
            // volume of 0.5. With a max of 15 and nothing saved, the stream is set to 7 and the
            // player to 7/15. A saved volume of 0 leaves isMuted true after setVolume.
            val maxVolume = maxStreamVolume ?: 2
            val fallbackVolume = maxVolume / 2
            val volume = savedStreamVolume ?: fallbackVolume

            audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            setVolume(volume.toFloat() / maxVolume)

            requestAudioFocus()
        }
    }

    /**
     * Requests transient focus on the music stream; this is called on unmute and on resume when
     * the ad is not muted.
     */
    private fun requestAudioFocus() {
        audioManager?.requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
    }

    private fun abandonAudioFocus() {
        audioManager?.abandonAudioFocus(audioFocusChangeListener)
    }

    /**
     * Sets the same volume on both channels and derives isMuted from it, so 0 marks the view
     * muted.
     */
    private fun setVolume(volume: Float) {
        isMuted = volume <= 0
        vastNetwork?.videoAdPlayer?.mediaPlayer?.setVolume(volume, volume)
    }

    /**
     * Position saved by pause and sought back to by resume; it is 0 when no video view exists.
     */
    private var currentVideoPosition = 0

    fun pause() {
        currentVideoPosition = vastNetwork?.videoView?.currentPosition ?: 0
        vastNetwork?.videoView?.pause()
        abandonAudioFocus()
    }

    fun resume() {
        vastNetwork?.videoView?.seekTo(currentVideoPosition)
        vastNetwork?.videoView?.start()
        if (!isMuted) requestAudioFocus()
        vastNetwork?.videoAdPlayer?.shouldBeMuted = isMuted
    }
}
