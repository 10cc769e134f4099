/*
 * Supplies parsed QCF4 Quran pages and the glyph font files they need, looking first in app
 * storage, then in the bundled assets, then downloading over HTTP. cachedPage and cachedFont are
 * the synchronous lookups. ensurePage runs on the IO dispatcher: it downloads the page when no
 * local copy parses, saves the raw JSON under filesDir, then fetches each font the page references
 * that is missing on disk. Font names per page come from a lazily read asset map, passed to
 * Qcf4Parser as a lookup, and lastError is cleared at the start of every ensurePage call.
 */
package com.syneto.app.data.quran

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Provides QCF4 Quran pages (layout JSON plus glyph fonts) from local storage,
 * the bundled assets or the network, keeping downloaded copies on disk.
 */
class Qcf4Repository(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Saved copy first, then the copy bundled in the assets. */
    fun cachedPage(page: Int): Qcf4Page? = runCatching {
        // Page files use three-digit zero padding in ASCII digits whatever the locale, so page 7
        // becomes "007.json" and page 604 stays "604.json". The same pattern is repeated in
        // bundledPageText, isSavedOffline, deleteSavedPage and ensurePage.
        val f = File(pagesDir(), "%03d.json".format(Locale.ROOT, page))
        // A saved file wins over the asset. If that file exists but fails to parse, runCatching
        // yields null without trying the bundled copy.
        if (f.exists()) Qcf4Parser.parse(f.readText(), page) { fontNameFor(it) }
        else bundledPageText(page)?.let { Qcf4Parser.parse(it, page) { n -> fontNameFor(n) } }
    }.getOrNull()

    /** A glyph font file on disk (must have payload) or null. */
    fun cachedFont(name: String): File? {
        val f = File(fontsDir(), fontFileName(name))
        // Files of 50,000 bytes or less count as absent, so ensurePage downloads such a font
        // again.
        if (f.exists() && f.length() > 50_000) return f
        // Bundled fonts ship as assets; copy one out to disk so later opens read it from there.
        return runCatching {
            // The asset is opened before the output stream is created, so a missing asset throws
            // and returns null without creating f.
            context.assets.open("qcf4/fonts/${fontFileName(name)}")
                .use { s -> f.outputStream().use { s.copyTo(it) } }
            f.takeIf { it.length() > 50_000 }
        }.getOrNull()
    }


    /** The header font file has no "_W" suffix; per-page glyph font files do. */
    private fun fontFileName(name: String): String =
        if (name == HEADER_FONT) "$name.ttf" else "${name}_W.ttf"

    /**
     * A missing asset or a read error becomes null.
     */
    private fun bundledPageText(page: Int): String? = runCatching {
        context.assets.open("qcf4/pages/%03d.json".format(Locale.ROOT, page)).bufferedReader().use { it.readText() }
    }.getOrNull()

    /** True when a copy of the page exists on disk (saved or bundled). */
    fun isSavedOffline(page: Int): Boolean =
        File(pagesDir(), "%03d.json".format(Locale.ROOT, page)).exists() || bundledPageText(page) != null

    /** Drop a saved page copy (layout JSON only — glyph fonts stay, they're
     *  shared and needed by other pages). */
    fun deleteSavedPage(page: Int) {
        // Only the filesDir copy is removed, so a bundled page still makes isSavedOffline return
        // true.
        runCatching { File(pagesDir(), "%03d.json".format(Locale.ROOT, page)).delete() }
    }

    /**
     * Set only on the paths where ensurePage returns null, so after a successful call it is null.
     */
    var lastError: String? = null
        private set

    /** Ensure page + its glyph fonts are cached, then return it. */
    suspend fun ensurePage(page: Int): Qcf4Page? = withContext(Dispatchers.IO) {
        lastError = null
        // The network is used only when cachedPage returns null.
        val cached = cachedPage(page) ?: run {
            val fileName = "%03d.json".format(Locale.ROOT, page)
            val text = download(at(PAGE_BASE) + fileName)
            // A body that Qcf4Parser.isJson rejects fails here, before parsing is attempted.
            if (text == null || !Qcf4Parser.isJson(text)) {
                lastError = "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0641\u062d\u0629\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a"
                return@withContext null
            }
            val parsed = runCatching { Qcf4Parser.parse(text, page) { fontNameFor(it) } }.getOrNull()
            if (parsed == null) {
                lastError = "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0641\u062d\u0629\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a"
                return@withContext null
            }
            // The JSON is written only after a successful parse, so a bad download never becomes
            // the saved copy. A failed write is ignored and the parsed page is still returned.
            runCatching { File(pagesDir(), fileName).writeText(text) }
            parsed
        }
        // A page with no lines is rejected whether it came from disk, assets or the network.
        if (cached.lines.isEmpty()) {
            lastError = "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0641\u062d\u0629\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a"
            return@withContext null
        }

        // Fetch the page's missing glyph fonts one after another.
        val needed = (cached.lines.flatMap { it.words }.map { it.font } + cached.fontName).distinct()
        needed.forEach { font ->
            if (cachedFont(font) == null) {
                // A failed font download is silent and the page is still returned. The 50,000-byte
                // floor is applied only later, when cachedFont reads the file.
                downloadBytes(at(FONT_BASE) + fontFileName(font))?.let { bytes ->
                    runCatching { File(fontsDir(), fontFileName(font)).writeBytes(bytes) }
                }
            }
        }
        cached
    }

    /**
     * Behaves exactly like cachedFont, including copying a bundled font out to disk.
     */
    fun fontFile(name: String): File? = cachedFont(name)

    private fun download(url: String): String? =
        downloadBytes(url)?.toString(Charsets.UTF_8)

    /**
     * Any exception, such as a malformed URL, a timeout after 20 s to connect or 60 s to read, or
     * an IO error, becomes null.
     */
    private fun downloadBytes(url: String): ByteArray? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "rafiq-v2/1.0")
        }
        try {
            // Non-2xx responses yield null instead of the error body.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * The directory is created on every call, before any read or write uses it.
     */
    private fun pagesDir() = File(context.filesDir, "qcf4/pages").apply { mkdirs() }
    private fun fontsDir() = File(context.filesDir, "qcf4/fonts").apply { mkdirs() }

    /**
     * The map is read once, on first use. Non-integer keys are dropped, and any read or parse
     * failure leaves the map empty, so fontNameFor returns null for every page.
     */
    private val fontMap: Map<Int, String> by lazy {
        runCatching {
            val txt = context.assets.open("qcf4-font-map.json")
                .bufferedReader().use { it.readText() }
            val map = json.parseToJsonElement(txt).jsonObject
            map.mapValues { it.value.jsonPrimitive.content }
                .mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }.toMap()
        }.getOrDefault(emptyMap())
    }

    fun fontNameFor(page: Int): String? = fontMap[page]

    companion object {
        private const val PAGE_BASE = "https://quran-assets.example/qcf4/pages/"
        private const val FONT_BASE = "https://quran-assets.example/qcf4/fonts/"
        private const val HEADER_FONT = "QCF4_QBSML"

        /** The setting qcf4.base (a system property) moves both bases to another server. */
        private fun at(base: String): String =
            System.getProperty("qcf4.base")?.let { base.replace("https://quran-assets.example/qcf4/", it) } ?: base
    }
}
