package com.syneto.app

/** مدينة مع إحداثياتها ومنطقتها الزمنية */
data class City(
    val name: String,      // الاسم بالعربية
    val country: String,   // الدولة بالعربية
    val latitude: Double,
    val longitude: Double,
    val timezone: String,  // IANA timezone id مثل "Africa/Cairo"
)
