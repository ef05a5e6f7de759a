// Stand-in for Google's IMA SDK: ad and error events with their listeners.
package com.google.ads.interactivemedia.v3.api

interface Ad

class AdPodInfo

class AdEvent(val type: AdEventType, val ad: Ad?) {
    enum class AdEventType { LOADED, STARTED, AD_PROGRESS, CLICKED, ALL_ADS_COMPLETED }

    fun interface AdEventListener {
        fun onAdEvent(adEvent: AdEvent)
    }
}

class AdErrorEvent {
    fun interface AdErrorListener {
        fun onAdError(adErrorEvent: AdErrorEvent)
    }
}

class AdsManagerLoadedEvent(val adsManager: AdsManager)
