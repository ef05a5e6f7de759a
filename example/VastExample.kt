/*
 * Runs the plug-in from start to end under Robolectric, making the host's calls by hand and
 * printing what happens at each step. Both adapters are created by class name and initialized; the
 * first adapter's network loads the sample VAST document by file: URL, is shown as an
 * interstitial, plays through a hand-prepared MediaPlayer and completes. The GAM network then
 * builds its ad tag from the config and targeting, and the ima.adServer property makes the
 * AdsLoader stub read that tag from the example folder, so both steps use the same sample file.
 * The banner it gives is placed in a fresh activity's layout so that it is attached to a window.
 */
package com.melrelix.playwiremobile_vast

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.widget.FrameLayout
import com.melrelix.playwiremobile.ads.PMAd
import com.melrelix.playwiremobile.ads.PMAdDelegate
import com.melrelix.playwiremobile.ads.PMAdLoader
import com.melrelix.playwiremobile.ads.PMAdLoaderConfiguration
import com.melrelix.playwiremobile.ads.PMBannerAdLoader
import com.melrelix.playwiremobile.ads.PMTargeting
import com.melrelix.playwiremobile.config.PMConfig
import com.melrelix.playwiremobile.config.PMConfigNetwork
import com.melrelix.playwiremobile.config.PMConfigUnit
import com.melrelix.playwiremobile.config.PMConfigUnitMode
import com.melrelix.playwiremobile.config.PMConfigUnitNetwork
import com.melrelix.playwiremobile.network.PMNetworkAdapter
import com.melrelix.playwiremobile.notifier.PMNotifier
import com.melrelix.playwiremobile.rendering.PMAdPlayerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Plays the host SDK's part: loads the sample VAST ad, shows it as an interstitial, then as a GAM banner. */
@RunWith(RobolectricTestRunner::class)
class VastExample {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapters = listOf("PMVastNetworkAdapter", "PMVastGamNetworkAdapter").map {
            Class.forName("com.melrelix.playwiremobile_vast.$it").getDeclaredConstructor().newInstance() as PMNetworkAdapter
        }
        // Each adapter is initialized inside the joinToString lambda, so its state is read right
        // after its own initialize call.
        println("1. adapters: " + adapters.joinToString { adapter ->
            adapter.initialize(host, PMConfigNetwork()) {}
            val modes = PMConfigUnitMode.values().filter { adapter.supportsMode(it) }
            "${adapter.javaClass.simpleName} initialized=${adapter.isInitialized} modes=$modes"
        })
        // Keeps only the latest event, which the load callbacks print.
        var notified = ""
        PMNotifier.listeners.add { event, data -> notified = "${event.type} ${data["vast"]}" }

        // Interstitial from the sample's file: URL.
        val sample = File("example/gampad/ads").toURI().toString()
        // The cast gives access to videoView, which the PMNetwork contract does not have.
        val network = adapters[0].createNetwork() as PMVastNetworkBase
        network.load(host, PMConfig(), PMConfigUnit(), PMConfigUnitNetwork(vast = PMConfigUnitNetwork.Vast(sample)), null) {
            println("2. loaded: $notified")
        }
        val interstitial = network.asInterstitial(object : PMAdLoader {})!!
        interstitial.delegate = object : PMAdDelegate {
            override fun onAdImpressed(ad: PMAd) = println("2. impression reported")
        }
        interstitial.show(host)
        // Under Robolectric, show only records the intent, so the activity is built from that
        // intent here.
        val activity = Robolectric.buildActivity(PMVastFullScreenAdActivity::class.java,
            shadowOf(host).nextStartedActivity).setup().get()
        idle()
        val video = shadowOf(network.videoView)
        // The shadow MediaPlayer needs the media info registered before setDataSource and prepare,
        // and the same 12000 ms length is given to the video view.
        val media = MediaPlayer().apply {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.videoURIString), ShadowMediaPlayer.MediaInfo(12000, 0))
            setDataSource(video.videoURIString)
            prepare()
        }
        video.setDuration(12000)
        video.onPreparedListener.onPrepared(media)
        // A seek into the ad and a short real-time wait let a progress report update the controls,
        // close button and countdown before they are printed.
        network.videoView!!.seekTo(3100)
        Thread.sleep(400)
        idle()
        val view = activity.adPlayerView!!
        println("2. playing ${video.videoURIString}: controls shown=${view.muteButton.isShown}, " +
            "close shown=${view.closeButton.isShown}, countdown=${view.countdownView.text}")
        // Completion is what closes the interstitial, which shows as isFinishing.
        video.onCompletionListener.onCompletion(media)
        idle()
        println("2. completed: interstitial closed=${activity.isFinishing}")

        // GAM banner, its ad tag read from example/ as the ad server.
        System.setProperty("ima.adServer", File("example").toURI().toString())
        val config = PMConfig(PMConfig.App("https://play.google.com/store/apps/details?id=com.example.game",
            "https://example.com/game", listOf("games", "puzzle")))
        val targeting = PMTargeting().apply { add(mapOf("level" to "3")) }
        val gam = adapters[1].createNetwork()
        gam.load(host, config, PMConfigUnit(), PMConfigUnitNetwork(vastGam = PMConfigUnitNetwork.VastGam("/1234/example")),
            PMAdLoaderConfiguration(targeting)) { println("3. GAM ad tag: $notified, filled=${gam.isSuccess}") }
        val banner = gam.asBanner(PMBannerAdLoader(host))!!
        // Attaching the banner to a window starts its ad content, so it is placed in an activity's
        // content view.
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        page.setContentView(FrameLayout(page).apply { addView(banner.adView) })
        idle()
        val bannerView = banner.adView as PMAdPlayerView
        println("3. banner placed: ${bannerView.layout}, attached=${bannerView.isAttachedToWindow}, " +
            "video=${shadowOf((gam as PMVastNetworkBase).videoView).videoURIString}")
    }
}
