/*
 * Parses the surah and ayah number out of an ayah's text key.
 */
package com.syneto.app.data.quran

/**
 * An ayah, reconstructed from the words its markers bracket. [key] is `"surah:ayah"`.
 */
data class Ayah(val key: String, val text: String) {
    val surah: Int get() = key.substringBefore(':').toIntOrNull() ?: 0
    /**
     * Key "2:5-7" yields 5; any unparsable part yields 0.
     */
    val number: Int get() = key.substringAfter(':').substringBefore('-').toIntOrNull() ?: 0
}
