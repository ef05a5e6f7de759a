package com.melrelix.playwiremobile_vast

import android.net.Uri

import com.melrelix.playwiremobile.config.PMConfig
import com.melrelix.playwiremobile.config.PMConfigUnit
import com.melrelix.playwiremobile.config.PMConfigUnitNetwork

import java.net.URLEncoder

/**
 * Each entry renders as name=value in the ad tag; entries with an empty value compute it in
 * getValue.
 */
enum class VasGamParam(val value: String) {
    /**
     * Passed through as stored, without URL encoding; an absent vastGam gives an empty value.
     */
    iu("") {
        override fun getValue(
            config: PMConfig,
            configUnit: PMConfigUnit,
            configUnitNetwork: PMConfigUnitNetwork
        ): String = configUnitNetwork.vastGam?.code ?: ""
    },
    url(""){
        override fun getValue(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork): String {
            // For a store URL ending in "?id=com.example.app" this yields
            // "com.example.app.adsenseformobileapps.com" before encoding; with no id only
            // ".adsenseformobileapps.com" remains.
            val idRequest = getIdQueryParam(config.app?.storeUrl)
            System.out.print(idRequest);
            return  URLEncoder.encode(idRequest+".adsenseformobileapps.com", "UTF-8")
        }
    },
    description_url(""){
        override fun getValue(config: PMConfig, configUnit: PMConfigUnit, configUnitNetwork: PMConfigUnitNetwork): String {
            return  URLEncoder.encode(config.app?.publisherUrl?:"", "UTF-8")
        }
    },
    env("vp"),
    gdfp_req("1"),
    output("xml_vast4"),
    sz("640x480"),
    unviewed_position_start("1"),
    _impl("s"){
        // The key is sent as "impl".
        override fun getName(): String = "impl"
    },
    nofb("1");

    open fun getValue(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork
    ): String = value

    open fun getName(): String = name

    fun toKeyValueString(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork
    ) =
        "${getName()}=${
            getValue(
                config,
                configUnit,
                configUnitNetwork
            )
        }"

    /**
     * A null, unparsable or id-less store URL gives "".
     */
    internal fun getIdQueryParam(storeUrl: String?): String{
        if (storeUrl == null) return ""
        val urlParsed : Uri? = try {
            Uri.parse(storeUrl)
        } catch (ex: Exception) {
            null
        }
        val idQuery = urlParsed?.getQueryParameter("id") ?: return ""
        return idQuery;
    }
}
