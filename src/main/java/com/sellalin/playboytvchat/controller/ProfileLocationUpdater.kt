/*
 * Sends the model's current coordinates to the server and caches them locally.
 * updateProfileLocation first stores the pair through storeLocation. It then picks one of two
 * request forms based on the access manager and records an analytics view. Any exception while
 * building or starting the request is printed and swallowed, which also skips the analytics call.
 */
package com.sellalin.playboytvchat.controller

import android.app.Activity
import android.util.Log
import com.sellalin.playboytvchat.model.ApplicationModel
import com.sellalin.playboytvchat.model.SettingsHolder
import com.sellalin.playboytvchat.network.ResponseTransaction
import com.sellalin.playboytvchat.network.XmlHttpTransaction
import com.sellalin.playboytvchat.utils.AnalyticsTracker
import com.sellalin.playboytvchat.utils.PreferencesHelper
import org.json.JSONException
import org.json.JSONObject

object ProfileLocationUpdater {
    fun updateProfileLocation(context: Activity) {
        Log.e("UpdateProfLocController", "updateProfileLocation()")
        val model = ApplicationModel.getInstance()
        val lat = model.latitude
        val lng = model.longitude
        storeLocation(context, lat, lng)
        try {
            val url: String
            // Allowed access uses the path form: latitude "35.6" and longitude "139.7" give
            // edit_profile/location/35.6/139.7. Otherwise the same values go as query parameters.
            if (SettingsHolder.getAccessManager(context).isAllowed()) {
                url = "edit_profile/location/" + model.latitude + "/" + model.longitude
                ResponseTransaction.create2(context).setBaseUrl(url).start()
            } else {
                url = "mypage/edit/location?latitude=" + model.latitude + "&longitude=" + model.longitude
                XmlHttpTransaction.create(context).withPrefixedUrl(url).start()
            }
            AnalyticsTracker.getInstance(
                context.application,
                context
            ).trackView("/UpdateProfileLocationEvent")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Saves the pair as a JSON string only when both strings parse as doubles. With "35.6" and ""
     * nothing is saved, yet the caller still sends the raw strings in its request.
     */
    private fun storeLocation(activity: Activity, latStr: String, lngStr: String) {
        val lat = latStr.toDoubleOrNull()
        val lng = lngStr.toDoubleOrNull()
        if (lat != null && lng != null) {
            val o = JSONObject()
            try {
                o.put("latitude", lat)
                o.put("longitude", lng)
                PreferencesHelper.saveCoordinates(activity, o.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
