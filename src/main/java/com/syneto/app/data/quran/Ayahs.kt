/*
 * Groups a page's words into ayahs by their key, and formats an ayah's Arabic label.
 */
package com.syneto.app.data.quran

/**
 * The ayahs on a QCF4 page, in the order they first appear. A word carries its
 * ayah; ayahs that cross a page are reported only where their words land on this page.
 */
fun Qcf4Page.ayahs(): List<Ayah> {
    // Insertion order keeps the ayahs in first-appearance order on the page.
    val byKey = LinkedHashMap<String, StringBuilder>()
    for (line in lines) for (word in line.words) {
        if (word.type != "word") continue
        val k = word.ayahKey
        if (k.isEmpty()) continue
        val sb = byKey.getOrPut(k) { StringBuilder() }
        // Words of one ayah are joined by single spaces, even across lines.
        if (sb.isNotEmpty()) sb.append(' ')
        sb.append(word.text)
    }
    return byKey.map { (k, sb) -> Ayah(k, sb.toString()) }
}

/** "سورة الفاتحة · الآية ٥" for an ayah. */
fun Ayah.label(digits: (Int) -> String): String =
    "سورة ${surahName(surah)} · الآية ${digits(number)}"
