/*
 * Turns a QCF4 page JSON string into a Qcf4Page of numbered lines holding words, giving absent
 * fields defaults instead of failing. Each word inherits the resolved page font unless it names
 * its own.
 */
package com.syneto.app.data.quran

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses a QCF4 page JSON payload into a [Qcf4Page].
 *
 * If `font` is missing, [fontNameFor] resolves it from the page number,
 * falling back to `QCF4_Hafs_01`.
 */
internal object Qcf4Parser {
    /**
     * Checks only the first non-whitespace character, so a top-level JSON array returns false.
     */
    fun isJson(raw: String): Boolean = raw.trimStart().startsWith("{")

    fun parse(raw: String, page: Int, fontNameFor: (Int) -> String? = { null }): Qcf4Page {
        val root = json.parseToJsonElement(raw).jsonObject
        val fontKey = root["font"]?.jsonPrimitive?.content ?: fontNameFor(page) ?: "QCF4_Hafs_01"
        val lines = root["lines"]?.jsonArray?.map { el ->
            val lo = el.jsonObject
            Qcf4Line(
                words = lo["words"]?.jsonArray?.map { wel ->
                    val wo = wel.jsonObject
                    Qcf4Word(
                        glyph = wo["char"]?.jsonPrimitive?.content.orEmpty(),
                        text = wo["text"]?.jsonPrimitive?.content.orEmpty(),
                        ayahKey = wo["verse_key"]?.jsonPrimitive?.content.orEmpty(),
                        type = wo["type"]?.jsonPrimitive?.content ?: "word",
                        font = wo["font"]?.jsonPrimitive?.content ?: fontKey
                    )
                } ?: emptyList(),
                number = lo["line"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            )
        } ?: emptyList()
        return Qcf4Page(number = page, fontName = fontKey, lines = lines)
    }

    /**
     * Unknown keys are skipped, and lenient mode accepts looser syntax such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
}
