/*
 * Defines the query parameters of an ad tag request, one enum constant per key=value pair. Fixed
 * parameters return the string given to their constant. iu, url, description_url and cust_params
 * override getValue to build theirs from the app config, the network's vastGam code and the
 * loader's targeting. toKeyValueString joins getName and getValue, and only those computed values
 * are URL-encoded here.
 */
package com.melrelix.playwiremobile_vast

import android.net.Uri
import com.melrelix.playwiremobile.ads.PMAdLoaderConfiguration
import com.melrelix.playwiremobile.ads.PMTargeting
import com.melrelix.playwiremobile.config.PMConfig
import com.melrelix.playwiremobile.config.PMConfigUnit
import com.melrelix.playwiremobile.config.PMConfigUnitNetwork
import java.net.URLEncoder

enum class VasGamParam(val value: String) {
    /**
     * Empty when the network has no vastGam entry or code.
     */
    iu("") {
        override fun getValue(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String {
            return configUnitNetwork.vastGam?.code ?: ""
        }
    },
    url("") {
        override fun getValue(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String {
            // Example: a store URL ending in ?id=com.example.game gives
            // com.example.game.adsenseformobileapps.com, which encoding leaves as is; with no id
            // the value is the bare suffix.
            val appId: String = getIdQueryParam(config.app?.storeUrl)
            print(appId)
            val descriptionUrl: String = appId + ".adsenseformobileapps.com"
            return URLEncoder.encode(descriptionUrl, "UTF-8")
        }
    },
    description_url("") {
        override fun getValue(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String {
            return URLEncoder.encode(config.app?.publisherUrl ?: "", "UTF-8")
        }
    },
    env("vp"),
    gdfp_req("1"),
    output("xml_vast4"),
    sz("640x480"),
    unviewed_position_start("1"),
    /**
     * The key emitted is impl, since getName is overridden here rather than using the constant's
     * underscored name.
     */
    _impl("s") {
        override fun getName(): String {
            return "impl"
        }
    },
    nofb("1"),
    /**
     * App categories are set first and the loader's targeting is added on top. The joined string
     * is encoded as one value, so pairs a=1 and b=2 become a=1&b=2 and then a%3D1%26b%3D2, staying
     * inside a single parameter.
     */
    cust_params("") {
        override fun getValue(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String {
            val targetingEntity: PMTargeting = PMTargeting()

            targetingEntity.appCategories = config.app?.categories
            targetingEntity.add(loaderConfiguration?.targeting?.targeting)
            val custParams: String = targetingEntity.targeting.entries.joinToString("&") { "${it.key}=${it.value}" }

            return URLEncoder.encode(custParams, "UTF-8")
        }
    };

    open fun getName(): String {
        return name
    }

    open fun getValue(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String {
        return value
    }

    /**
     * Fixed values are inserted as given, so sz yields sz=640x480.
     */
    fun toKeyValueString(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork, loaderConfiguration: PMAdLoaderConfiguration?): String {
        return getName() + "=" + getValue(config, configUnit, configUnitNetwork, loaderConfiguration)
    }

    // Returns the "id" query parameter of the store URL, or "" when it can't be read
    internal fun getIdQueryParam(storeUrl: String?): String {
        if (storeUrl == null) {
            return ""
        }

        // Any exception from parsing becomes the empty result instead of propagating.
        val uri: Uri? = try { Uri.parse(storeUrl) } catch (exception: Exception) { null }

        if (uri == null) {
            return ""
        }

        return uri.getQueryParameter("id") ?: ""
    }
}
