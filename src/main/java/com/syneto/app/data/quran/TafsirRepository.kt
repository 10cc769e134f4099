/*
 * Answers an ayah's tafsir and translation from local JSON files, one object per source keyed
 * "surah:ayah": the saved copy under filesDir/tafsir first, then the bundled asset tafsir/, as
 * Qcf4Repository does for pages. A missing source or entry gives "".
 */
package com.syneto.app.data.quran

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TafsirRepository(private val context: Context) {

    /** المختصر في التفسير */
    fun tafsir(surah: Int, ayah: Int): String = entry("tafsir.json", surah, ayah)

    /** Sahih International */
    fun translation(surah: Int, ayah: Int): String = entry("translation.json", surah, ayah)

    /** Each source is parsed once it has been found. */
    private val sources = HashMap<String, JsonObject>()

    private fun entry(name: String, surah: Int, ayah: Int): String =
        source(name)?.get("$surah:$ayah")?.jsonPrimitive?.content.orEmpty()

    private fun source(name: String): JsonObject? = sources[name] ?: runCatching {
        val saved = File(context.filesDir, "tafsir/$name")
        val text = if (saved.exists()) saved.readText()
        else context.assets.open("tafsir/$name").bufferedReader().use { it.readText() }
        Json.parseToJsonElement(text).jsonObject
    }.getOrNull()?.also { sources[name] = it }
}
