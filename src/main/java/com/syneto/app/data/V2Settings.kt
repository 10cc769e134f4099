package com.syneto.app.data

/**
 * User-configurable location + preferences, persisted in SharedPreferences
 * by [SettingsStore].
 */
data class V2Settings(
    val cityName: String = "القاهرة",
    val latitude: Double = 30.0444,
    val longitude: Double = 31.2357,
    val timezoneId: String = "Africa/Cairo",
    val calcMethodId: String = "egyptian",
    val asrHanafi: Boolean = false,
    val adhanEnabled: Boolean = false,
    val reciter: String = "Husary_128kbps",
)
