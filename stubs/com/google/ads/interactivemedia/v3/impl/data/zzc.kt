// Stand-in for Google's IMA SDK: its Ad, carrying the click-through URL of the VAST document.
package com.google.ads.interactivemedia.v3.impl.data

import com.google.ads.interactivemedia.v3.api.Ad

@Suppress("ClassName")
class zzc(private val clickThrough: String?) : Ad {
    fun getClickThruUrl(): String? = clickThrough
}
