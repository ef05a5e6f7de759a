// Stand-in for Google's IMA SDK: reads the VAST document at the ad tag and makes an AdsManager of its first media file.
package com.google.ads.interactivemedia.v3.api

import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document

class AdsLoader(private val container: AdDisplayContainer) {
    fun interface AdsLoadedListener {
        fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent)
    }

    private val errorListeners = mutableListOf<AdErrorEvent.AdErrorListener>()
    private val loadedListeners = mutableListOf<AdsLoadedListener>()

    fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) {
        errorListeners.add(listener)
    }

    fun addAdsLoadedListener(listener: AdsLoadedListener) {
        loadedListeners.add(listener)
    }

    fun requestAds(request: AdsRequest) {
        val document = try {
            resolve(request.adTagUrl)?.openStream()?.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        } catch (e: Exception) {
            null
        }
        val mediaFile = document?.let { firstText(it, "MediaFile") }
        if (mediaFile == null) {
            errorListeners.forEach { it.onAdError(AdErrorEvent()) }
            return
        }
        val adsManager = AdsManager(container, mediaFile, firstText(document, "ClickThrough"))
        loadedListeners.forEach { it.onAdsManagerLoaded(AdsManagerLoadedEvent(adsManager)) }
    }

    /**
     * A file: tag is read as it is; an http(s) tag is read from the ad server that the system property
     * ima.adServer names (a file: folder or a local address), keeping its path and query; with no setting, none.
     */
    private fun resolve(adTagUrl: String?): URL? {
        val url = URL(adTagUrl ?: return null)
        if (url.protocol == "file") return url
        val server = System.getProperty("ima.adServer") ?: return null
        return URL(server.trimEnd('/') + url.file)
    }

    private fun firstText(document: Document, tag: String): String? =
        document.getElementsByTagName(tag).item(0)?.textContent?.trim()?.takeIf { it.isNotEmpty() }
}
