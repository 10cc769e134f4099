/*
 * Reads and writes V2Settings in a private SharedPreferences file, one key per field, and supplies
 * Cairo defaults for any key never written. Latitude and longitude are stored as Float, so they
 * come back with less precision than the Double fields hold.
 */
package com.syneto.app.data

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) {
    /**
     * applicationContext keeps the store from holding onto an Activity passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("v2_settings", Context.MODE_PRIVATE)

    fun load(): V2Settings = V2Settings(
        cityName = prefs.getString("city", "القاهرة") ?: "القاهرة",
        latitude = prefs.getFloat("lat", 30.0444f).toDouble(),
        longitude = prefs.getFloat("lon", 31.2357f).toDouble(),
        timezoneId = prefs.getString("tz", "Africa/Cairo") ?: "Africa/Cairo",
        calcMethodId = prefs.getString("method", "egyptian") ?: "egyptian",
        asrHanafi = prefs.getBoolean("hanafi", false),
        adhanEnabled = prefs.getBoolean("adhan", false),
        reciter = prefs.getString("reciter", "Husary_128kbps") ?: "Husary_128kbps",
    )

    /**
     * apply() persists asynchronously, but a load() right after it already sees the new values
     * from the in-memory preferences.
     */
    fun save(settings: V2Settings) {
        prefs.edit()
            .putString("city", settings.cityName)
            .putFloat("lat", settings.latitude.toFloat())
            .putFloat("lon", settings.longitude.toFloat())
            .putString("tz", settings.timezoneId)
            .putString("method", settings.calcMethodId)
            .putBoolean("hanafi", settings.asrHanafi)
            .putBoolean("adhan", settings.adhanEnabled)
            .putString("reciter", settings.reciter)
            .apply()
    }
}
