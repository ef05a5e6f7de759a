/*
 * Robolectric tests that drive the VAST networks from load to playback. Each test loads a network
 * from a VAST document written to a temporary file, or from a GAM ad tag, then shows it as an
 * interstitial or banner and fires the video view's callbacks by hand to check the player view,
 * the delegate and the notifier. Calls must come in order: load, then asInterstitial or asBanner,
 * then show, then prepare, then progress. Notifier events, the networks list and the delegate
 * counters are shared per test and reset in the @Before and @After methods.
 */
package com.melrelix.playwiremobile_vast

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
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
import com.melrelix.playwiremobile.notifier.PMNEventType
import com.melrelix.playwiremobile.notifier.PMNotifier
import com.melrelix.playwiremobile.rendering.PMAdPlayerView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

/**
 * The one-ad VAST document AD embeds MEDIA and CLICK, so tests can compare the video URI and the
 * click intent against these constants.
 */
private const val MEDIA = "https://media.test/ad.mp4"
private const val CLICK = "https://click.test/landing"
private const val AD = "<VAST version=\"4.0\"><Ad><InLine><Creatives><Creative><Linear><VideoClicks>" +
    "<ClickThrough>$CLICK</ClickThrough></VideoClicks><MediaFiles><MediaFile>$MEDIA</MediaFile>" +
    "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"

@RunWith(RobolectricTestRunner::class)
class PMVastTest {
    /**
     * Holds the VAST files written by vastFile; JUnit deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit 4 makes a new instance for each test method, so the host activity, the event list, the
     * networks and the delegate counters all start fresh.
     */
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each entry pairs an event type with the "vast" entry of its data, which tests compare with
     * the network's vastUrl or the full GAM tag.
     */
    private val events = mutableListOf<Pair<PMNEventType, Any?>>()
    private val networks = mutableListOf<PMVastNetworkBase>()
    /**
     * Counts impressions and clicks so tests can assert each callback ran exactly once.
     */
    private val delegate = object : PMAdDelegate {
        var impressed = 0
        var clicked = 0
        override fun onAdImpressed(ad: PMAd) { impressed++ }
        override fun onAdClicked(ad: PMAd) { clicked++ }
    }

    @Before
    fun listen() {
        // The listener list is global, so it is cleared in stop; otherwise listeners from earlier
        // tests would keep recording into old lists.
        PMNotifier.listeners.add { event, data -> events.add(event.type to data["vast"]) }
    }

    @After
    fun stop() {
        // Only networks passed through load are listed here, so their ads managers are destroyed
        // after each test.
        networks.forEach { it.adsManager?.destroy() }
        PMNotifier.listeners.clear()
        // Clears the ad server override set by the banner test, so later tests in the same JVM use
        // the normal ad server again.
        System.clearProperty("ima.adServer")
    }

    /**
     * Runs the tasks already posted to the main looper without moving its clock; idleFor is used
     * where time must pass.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates parent folders for nested names such as "gampad/ads" and returns a file: URI that
     * the network can load.
     */
    private fun vastFile(body: String, name: String = "ad.xml") =
        File(folder.root, name).apply { parentFile!!.mkdirs(); writeText(body) }.toURI().toString()

    /** Loads [network] as the host does; returns how often onComplete ran. */
    private fun load(
        network: PMVastNetworkBase = PMVastNetwork(),
        unitNetwork: PMConfigUnitNetwork = PMConfigUnitNetwork(vast = PMConfigUnitNetwork.Vast(vastFile(AD))),
        config: PMConfig = PMConfig(),
        loaderConfiguration: PMAdLoaderConfiguration? = null
    ): Int {
        // Recorded before load, so stop destroys its ads manager even when an assertion fails
        // later.
        networks.add(network)
        var completed = 0
        // The count is read right after load returns, so tests that expect 1 also require
        // completion to have run before load returns.
        network.load(host, config, PMConfigUnit(), unitNetwork, loaderConfiguration) { completed++ }
        return completed
    }

    private fun video(network: PMVastNetworkBase): ShadowVideoView = shadowOf(network.videoView)

    /** Prepares the video view as a device would, with a real MediaPlayer for the ad's media. */
    private fun prepare(network: PMVastNetworkBase, durationMs: Int = 30000): MediaPlayer {
        // Registers media info (30000 ms duration, no preparation delay) so the MediaPlayer's
        // prepare() on MEDIA succeeds in Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val mediaPlayer = MediaPlayer().apply { setDataSource(MEDIA); prepare() }
        // The shadow video view gets the same duration, then onPrepared is fired by hand with the
        // prepared player.
        video(network).setDuration(durationMs)
        video(network).onPreparedListener.onPrepared(mediaPlayer)
        return mediaPlayer
    }

    private fun progress() {
        // Waits in real time and only then runs posted tasks; the countdown and button checks
        // after it depend on this pause.
        Thread.sleep(400)
        idle()
    }

    /** Loads, shows as an interstitial and builds the activity that this started. */
    private fun showInterstitial(network: PMVastNetworkBase = PMVastNetwork()): ActivityController<PMVastFullScreenAdActivity> {
        load(network)
        // The empty PMAdLoader only fills the parameter; the !! fails the test if no interstitial
        // is returned.
        val ad = network.asInterstitial(object : PMAdLoader {})!!
        ad.delegate = delegate
        ad.show(host)
        // show starts an activity from the host; the recorded intent is used to build the
        // full-screen activity, since Robolectric does not launch it.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(PMVastFullScreenAdActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(PMVastFullScreenAdActivity::class.java, intent).setup()
        idle()
        return controller
    }

    private fun playerView(controller: ActivityController<PMVastFullScreenAdActivity>) =
        controller.get().adPlayerView as PMVastAdPlayerView

    @Test
    fun adaptersInitializeAtOnceTakeBannerAndInterstitialAndCreateTheirNetwork() {
        // Adapters are created by class name through a no-arg constructor, as the host would
        // create them.
        mapOf("PMVastNetworkAdapter" to PMVastNetwork::class.java, "PMVastGamNetworkAdapter" to PMVastGamNetwork::class.java)
            .forEach { (name, network) ->
                val adapter = Class.forName("com.melrelix.playwiremobile_vast.$name").getDeclaredConstructor()
                    .newInstance() as PMNetworkAdapter
                var completed = 0
                // Initialization must call its completion exactly once and before initialize
                // returns.
                adapter.initialize(host, PMConfigNetwork()) { completed++ }
                assertEquals(1, completed)
                assertTrue(adapter.isInitialized)
                // Of all modes, only Banner and Interstitial are supported, in the enum's order.
                assertEquals(listOf(PMConfigUnitMode.Banner, PMConfigUnitMode.Interstitial),
                    PMConfigUnitMode.values().filter { adapter.supportsMode(it) })
                assertEquals(network, adapter.createNetwork().javaClass)
            }
    }

    @Test
    fun gamAdTagCarriesConfigAndTargeting() {
        // Worked example: targeting {level=3} plus categories games and puzzle give
        // "level=3&app_categories=games,puzzle", sent with "=", "&" and "," encoded as %3D, %26
        // and %2C; iu keeps its slashes unencoded.
        val targeting = PMTargeting().apply { add(mapOf("level" to "3")) }
        val config = PMConfig(PMConfig.App("https://play.google.com/store/apps/details?id=com.example.game",
            "https://example.com/game", listOf("games", "puzzle")))
        val unitNetwork = PMConfigUnitNetwork(vastGam = PMConfigUnitNetwork.VastGam("/1234/example"))
        load(PMVastGamNetwork(), unitNetwork, config, PMAdLoaderConfiguration(targeting))
        // The single event carries the full ad tag as its "vast" value, with the parameters in the
        // enum's declaration order.
        assertEquals("https://pubads.g.doubleclick.net/gampad/ads" +
            "?iu=/1234/example&url=com.example.game.adsenseformobileapps.com" +
            "&description_url=https%3A%2F%2Fexample.com%2Fgame&env=vp&gdfp_req=1&output=xml_vast4&sz=640x480" +
            "&unviewed_position_start=1&impl=s&nofb=1&cust_params=level%3D3%26app_categories%3Dgames%2Cpuzzle", events.single().second)

        // A store URL without an id leaves only the ".adsenseformobileapps.com" suffix in url.
        val noId = PMConfig(PMConfig.App("https://play.google.com/store/apps/details"))
        val url = PMVastGamNetwork().getVastUrl(noId, PMConfigUnit(), unitNetwork, null)
        assertTrue(url, url.contains("&url=.adsenseformobileapps.com&"))
    }

    @Test
    fun loadFillsFromVastNoFillsWithoutMediaAndSkipsWithoutUrl() {
        val network = PMVastNetwork()
        assertEquals(1, load(network))
        assertTrue(network.isSuccess)
        assertEquals(listOf(PMNEventType.VastNetworkLoadingResultFill to network.vastUrl), events)

        events.clear()
        val empty = PMVastNetwork()
        // A VAST document with no Ad still completes once but reports NoFill with its own URL.
        val url = vastFile("<VAST version=\"4.0\"/>", "empty.xml")
        assertEquals(1, load(empty, PMConfigUnitNetwork(vast = PMConfigUnitNetwork.Vast(url))))
        assertFalse(empty.isSuccess)
        assertEquals(listOf(PMNEventType.VastNetworkLoadingResultNoFill to url), events)

        events.clear()
        val none = PMVastNetwork()
        // With no VAST config the network completes without any event and creates no video view.
        assertEquals(1, load(none, PMConfigUnitNetwork()))
        assertFalse(none.isSuccess)
        assertNull(none.videoView)
        assertTrue(events.isEmpty())
    }

    @Test
    fun interstitialPlaysFromImaEventsAndClosesAtTheEnd() {
        val network = PMVastNetwork()
        val controller = showInterstitial(network)
        val view = playerView(controller)
        assertEquals(PMAdPlayerView.Layout.Type.FULLSCREEN, view.layout)
        assertSame(view.adContentContainer, network.viewGroup!!.parent)
        // The impression is counted when the interstitial is shown, before any frame plays.
        assertEquals(1, delegate.impressed)
        assertEquals(MEDIA, video(network).videoURIString)
        assertFalse(view.muteButton.isShown)

        val mediaPlayer = prepare(network, 30000)
        // Worked example: 30000 − 3100 = 26900 ms remaining, shown as "26", so the countdown drops
        // the fraction.
        network.videoView!!.seekTo(3100)
        progress()
        assertTrue(view.muteButton.isShown)
        assertTrue(view.closeButton.isShown)
        assertFalse(view.closeButton.isEnabled)
        assertEquals("26", view.countdownView.text.toString())

        // The close button's enable waits while the activity is paused.
        controller.pause()
        // The looper clock advances 6 s while paused, and the button stays disabled; another 6 s
        // after resume enables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(view.closeButton.isEnabled)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(view.closeButton.isEnabled)

        // Completion of the video finishes the full-screen activity.
        video(network).onCompletionListener.onCompletion(mediaPlayer)
        idle()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun closeButtonShowsOnlyForAnAdLongerThanTimeToClose() {
        val network = PMVastNetwork()
        val view = playerView(showInterstitial(network))
        // A 5900 ms ad shows the mute button but never the close button.
        prepare(network, 5900)
        progress()
        assertTrue(view.muteButton.isShown)
        assertFalse(view.closeButton.isShown)
    }

    @Test
    fun bannerIsAMiniplayerThatResumesAtTheSavedPosition() {
        // PMVastNetwork gives no banner; the banner here comes from PMVastGamNetwork.
        assertNull(PMVastNetwork().asBanner(PMBannerAdLoader(host)))

        // The ad is written at "gampad/ads" under the folder, and the property points the ad
        // server at the folder root, so the GAM tag resolves to this file.
        vastFile(AD, "gampad/ads")
        System.setProperty("ima.adServer", folder.root.toURI().toString())
        val network = PMVastGamNetwork()
        load(network, PMConfigUnitNetwork(vastGam = PMConfigUnitNetwork.VastGam("/1234/example")))
        assertTrue(network.isSuccess)
        val banner = network.asBanner(PMBannerAdLoader(host))!!
        val view = banner.adView as PMVastAdPlayerView
        assertEquals(PMAdPlayerView.Layout.Type.MINIPLAYER, view.layout)
        assertSame(view.adContentContainer, network.viewGroup!!.parent)

        val videoView = network.videoView!!
        videoView.seekTo(4000)
        banner.willStartContextChange()
        assertEquals(ShadowVideoView.PAUSE, video(network).currentVideoState)
        // Seeking to 0 while paused shows that the resume position comes from the saved 4000 ms,
        // not from the view.
        videoView.seekTo(0)
        banner.didEndContextChange()
        assertEquals(4000, videoView.currentPosition)
        assertEquals(ShadowVideoView.START, video(network).currentVideoState)
    }

    @Test
    fun clickOpensClickThroughAndTellsTheDelegate() {
        val network = PMVastNetwork()
        val activity = showInterstitial(network).get()
        // The click must open CLICK from the full-screen activity, not from the host, and tell the
        // delegate once.
        network.viewGroup!!.performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(CLICK, intent.dataString)
        assertEquals(1, delegate.clicked)
    }

    @Test
    fun muteSilencesThePlayerAndUnmuteRestoresTheSavedVolume() {
        val audioManager = host.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Stream volume is set to 6 so the restored volume can be checked against a known value.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        val network = PMVastNetwork()
        val view = playerView(showInterstitial(network))
        val mediaPlayer = shadowOf(prepare(network))

        // The ad starts muted, so the first click unmutes and sets the player's volume to 6/max,
        // requesting transient audio focus.
        view.muteButton.performClick()
        assertFalse(view.isMuted)
        assertEquals(6f / max, mediaPlayer.leftVolume, 0.001f)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audioManager).lastAudioFocusRequest.durationHint)

        view.muteButton.performClick()
        assertTrue(view.isMuted)
        assertEquals(0f, mediaPlayer.leftVolume, 0f)

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // After the stream drops to 2, unmuting sets it back to the saved 6.
        view.muteButton.performClick()
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun playbackSeeksBackStartsMutedAndReportsErrors() {
        val network = PMVastNetwork()
        val view = playerView(showInterstitial(network))
        var imaErrors = 0
        network.adsManager!!.addAdErrorListener { imaErrors++ }
        val player = network.videoAdPlayer!!

        // Seeking to 7000 before pausing lets the test check that the next prepare resumes there
        // with volume 0.
        network.videoView!!.seekTo(7000)
        player.pauseAd(AdMediaInfo(MEDIA))
        assertEquals(ShadowVideoView.PAUSE, video(network).currentVideoState)
        val mediaPlayer = prepare(network)
        idle()
        assertEquals(7000, mediaPlayer.currentPosition)
        assertEquals(0f, shadowOf(mediaPlayer).leftVolume, 0f)
        // A following ad starts from its beginning, not from the last ad's paused position.
        player.loadAd(AdMediaInfo(MEDIA), AdPodInfo())
        player.playAd(AdMediaInfo(MEDIA))
        val nextAd = prepare(network)
        idle()
        assertEquals(0, nextAd.currentPosition)

        // onError must report the error as handled, send VastAdPresentationError, fire the IMA
        // error listener once and stop the video.
        assertTrue(video(network).onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        idle()
        assertEquals(listOf(PMNEventType.VastNetworkLoadingResultFill to network.vastUrl,
            PMNEventType.VastAdPresentationError to network.vastUrl), events)
        assertEquals(1, imaErrors)
        assertEquals(ShadowVideoView.STOP, video(network).currentVideoState)
        // The discarded break stops progress reports, so the countdown no longer moves.
        val countdown = view.countdownView.text.toString()
        // Seeking far ahead and waiting would change the countdown if progress were still
        // reported.
        network.videoView!!.seekTo(20000)
        progress()
        assertEquals(countdown, view.countdownView.text.toString())
    }
}
