/*
 * Loads a VAST ad through the IMA SDK for a network whose subclass supplies the ad tag URL. load
 * builds a RelativeLayout holding a full-size VideoView, wraps the view in a PMVideoAdPlayer, and
 * hands both to an IMA ad display container and ads loader. The loader's error or loaded listener
 * then records the outcome and calls onComplete. The fields keep the layout, player and AdsManager
 * so the interstitial and banner wrappers returned by asInterstitial and asBanner, which receive
 * this object, can reach them later.
 */
package com.melrelix.playwiremobile_vast

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.VideoView

import androidx.annotation.RequiresApi

import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.melrelix.playwiremobile.ads.PMAdLoader
import com.melrelix.playwiremobile.ads.PMAdLoaderConfiguration
import com.melrelix.playwiremobile.ads.PMBannerAd
import com.melrelix.playwiremobile.ads.PMInterstitialAd
import com.melrelix.playwiremobile.config.PMConfig
import com.melrelix.playwiremobile.config.PMConfigUnit
import com.melrelix.playwiremobile.config.PMConfigUnitNetwork
import com.melrelix.playwiremobile.network.PMNetwork
import com.melrelix.playwiremobile.notifier.PMNEvent
import com.melrelix.playwiremobile.notifier.PMNEventType
import com.melrelix.playwiremobile.notifier.PMNotifier

abstract class PMVastNetworkBase : PMNetwork {

    /**
     * Set by load to the URL used for the current request, or null when the subclass gave none;
     * PMVideoAdPlayer reads it to tag presentation errors.
     */
    var vastUrl: String? = null
    /**
     * Returning null means no request is made, and load then completes at once with no ad.
     */
    abstract fun getVastUrl(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?
    ): String?

    var viewGroup: ViewGroup? = null
    var videoView: VideoView? = null
    var videoAdPlayer: PMVideoAdPlayer? = null
    var adsManager: AdsManager? = null

    /**
     * Derived from adsManager alone, so it is false after a null URL or an IMA error, and also
     * while a request is still pending.
     */
    override val isSuccess: Boolean
        get() = adsManager != null

    @RequiresApi(Build.VERSION_CODES.O)
    override fun load(
        context: Context,
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?,
        onComplete: () -> Unit
    ) {
        val vastUrl = getVastUrl(config, configUnit, configUnitNetwork, loaderConfiguration)
        this.vastUrl = vastUrl
        // The callback still runs on this path so the caller is not left waiting, but no event is
        // posted.
        if (vastUrl == null) {
            onComplete()
            return
        }

        val viewGroup = RelativeLayout(context)
        this.viewGroup = viewGroup
        val videoView = VideoView(context)
        this.videoView = videoView
        // AUDIOFOCUS_NONE keeps the VideoView from taking audio focus when playback starts, so
        // other audio is not interrupted; this method exists only from API 26, hence the
        // annotation on load.
        videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        videoView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_START)
            addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        viewGroup.addView(videoView)
        val videoAdPlayer = PMVideoAdPlayer(context, videoView, this)
        this.videoAdPlayer = videoAdPlayer

        // The container shows IMA's ad UI over viewGroup and drives playback through the custom
        // player instead of IMA's own.
        val adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(
            viewGroup,
            videoAdPlayer
        )

        val sdkFactory = ImaSdkFactory.getInstance()
        val adsLoader = sdkFactory.createAdsLoader(
            context,
            sdkFactory.createImaSdkSettings(),
            adDisplayContainer
        )

        // On error adsManager stays null, so isSuccess reports failure; the caller learns the
        // result only through onComplete.
        adsLoader.addAdErrorListener {
            PMNotifier.notify(PMNEvent(PMNEventType.VastNetworkLoadingResultNoFill), mapOf("vast" to vastUrl))
            onComplete()
        }
        // The manager is stored before onComplete, so a caller that checks isSuccess inside the
        // callback sees true.
        adsLoader.addAdsLoadedListener { adsManagerLoadedEvent ->
            adsManager = adsManagerLoadedEvent.adsManager
            PMNotifier.notify(PMNEvent(PMNEventType.VastNetworkLoadingResultFill), mapOf("vast" to vastUrl))
            onComplete()
        }
        val request = sdkFactory.createAdsRequest().apply {
            adTagUrl = vastUrl
            // VideoView reports a duration of -1 until it is prepared, so any non-positive
            // duration is answered with VIDEO_TIME_NOT_READY rather than a zero-length content
            // time.
            contentProgressProvider = ContentProgressProvider {
                if (videoView.duration <= 0) return@ContentProgressProvider VideoProgressUpdate.VIDEO_TIME_NOT_READY
                VideoProgressUpdate(
                    videoView.currentPosition.toLong(),
                    videoView.duration.toLong()
                )
            }
        }

        adsLoader.requestAds(request)
    }

    override fun asInterstitial(loader: PMAdLoader): PMInterstitialAd? =
        PMVastInterstitialBase(loader, this)

    override fun asBanner(loader: PMAdLoader): PMBannerAd? =
        PMVastBanner(loader, this)

}
