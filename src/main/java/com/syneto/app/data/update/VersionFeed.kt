/*
 * Turns JSON version-feed text into an UpdateInfo, reading each field leniently. It returns null
 * when the text fails to parse or lacks the required values.
 */
package com.syneto.app.data.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Parser feed versi berbasis kotlinx.serialization. */
object VersionFeed {

    /**
     * Unknown keys are skipped, and lenient mode accepts loosely quoted JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Parse teks JSON feed versi ke UpdateInfo; null bila tidak valid. */
    fun parse(text: String): UpdateInfo? = runCatching {
        val root = json.parseToJsonElement(text).jsonObject
        val info = UpdateInfo(
            versionCode = root.jsonNumber("versionCode").toInt(),
            versionName = root.jsonString("versionName"),
            apkUrl = root.jsonString("apkUrl"),
            sha256 = root.jsonString("sha256"),
            sizeBytes = root.jsonNumber("sizeBytes"),
            changelog = root.jsonString("changelog"),
            minSupported = root.jsonNumber("minSupported").toInt(),
        )
        // Rejects feeds whose versionCode is not positive or whose apkUrl or sha256 is blank.
        if (info.versionCode <= 0 || info.apkUrl.isBlank() || info.sha256.isBlank()) null else info
    }.getOrNull()

    private fun JsonObject.jsonString(key: String): String =
        this[key]?.jsonPrimitive?.content ?: ""

    /**
     * Missing or non-integer values such as 1.5 become 0, which parse then rejects for
     * versionCode.
     */
    private fun JsonObject.jsonNumber(key: String): Long =
        this[key]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
}
