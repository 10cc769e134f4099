/*
 * Lists the six daily times in the order they occur in a day. Each entry carries a storage key, an
 * Arabic label and whether it has an adhan.
 */
package com.syneto.app.prayer

enum class Prayer(val key: String, val arabic: String, val hasAdhan: Boolean) {
    FAJR("fajr", "الفجر", true),
    SUNRISE("sunrise", "الشروق", false),   // للعرض فقط — بلا أذان
    DHUHR("dhuhr", "الظهر", true),
    ASR("asr", "العصر", true),
    MAGHRIB("maghrib", "المغرب", true),
    ISHA("isha", "العشاء", true);

    companion object {
        /**
         * Keeps declaration order and leaves out SUNRISE.
         */
        val adhanable = entries.filter { it.hasAdhan }
        /**
         * Returns null for an unknown key.
         */
        fun byKey(key: String): Prayer? = entries.firstOrNull { it.key == key }
    }
}
