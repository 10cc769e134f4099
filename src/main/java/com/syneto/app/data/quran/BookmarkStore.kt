/*
 * Persists bookmarked ayah keys as one string set in private preferences. Reads return the keys
 * sorted by surah, then by ayah, and toggle writes back an edited copy of the set.
 */
package com.syneto.app.data.quran

import android.content.Context

/** Remembers ayahs the user marks, keyed `"surah:ayah"`. */
class BookmarkStore(context: Context) {

    private val prefs = context.getSharedPreferences("v2_bookmarks", Context.MODE_PRIVATE)

    fun keys(): List<String> =
        (prefs.getStringSet(KEY, emptySet()) ?: emptySet())
            .sortedWith(compareBy({ it.substringBefore(':').toIntOrNull() ?: 0 },
                                  { it.substringAfter(':').toIntOrNull() ?: 0 }))

    fun isBookmarked(ayahKey: String): Boolean = ayahKey in keys()

    /** Adds the key if absent, removes it if present. Returns the new state. */
    fun toggle(ayahKey: String): Boolean {
        // A mutable copy is edited, because the set returned by getStringSet must not be modified
        // in place.
        val set = (prefs.getStringSet(KEY, emptySet()) ?: emptySet()).toMutableSet()
        val added = if (ayahKey in set) { set.remove(ayahKey); false }
                    else { set.add(ayahKey); true }
        prefs.edit().putStringSet(KEY, set).apply()
        return added
    }

    private companion object { const val KEY = "ayahs" }
}
