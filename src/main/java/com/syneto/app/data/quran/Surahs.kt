/*
 * The 114 surahs: their Arabic names, and the page each one starts on in the 604-page mushaf, read
 * from the bundled asset surah-pages.json (a JSON array of 114 page numbers, surah 1 first).
 */
package com.syneto.app.data.quran

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object Surahs {

    /** Surah number to its first page. */
    fun pages(context: Context): Map<Int, Int> {
        val txt = context.assets.open("surah-pages.json").bufferedReader().use { it.readText() }
        return Json.parseToJsonElement(txt).jsonArray
            .mapIndexed { i, el -> (i + 1) to el.jsonPrimitive.content.toInt() }.toMap()
    }

    /** The last surah that starts on or before [page]. */
    fun surahAt(page: Int, starts: Map<Int, Int>): Int =
        starts.filter { it.value <= page }.keys.maxOrNull() ?: 1
}

/** The surah's Arabic name, or "" outside 1..114. */
fun surahName(surah: Int): String = SURAH_NAMES.getOrElse(surah - 1) { "" }

private val SURAH_NAMES = listOf(
    "الفاتحة", "البقرة", "آل عمران", "النساء", "المائدة", "الأنعام", "الأعراف", "الأنفال", "التوبة", "يونس",
    "هود", "يوسف", "الرعد", "إبراهيم", "الحجر", "النحل", "الإسراء", "الكهف", "مريم", "طه",
    "الأنبياء", "الحج", "المؤمنون", "النور", "الفرقان", "الشعراء", "النمل", "القصص", "العنكبوت", "الروم",
    "لقمان", "السجدة", "الأحزاب", "سبأ", "فاطر", "يس", "الصافات", "ص", "الزمر", "غافر",
    "فصلت", "الشورى", "الزخرف", "الدخان", "الجاثية", "الأحقاف", "محمد", "الفتح", "الحجرات", "ق",
    "الذاريات", "الطور", "النجم", "القمر", "الرحمن", "الواقعة", "الحديد", "المجادلة", "الحشر", "الممتحنة",
    "الصف", "الجمعة", "المنافقون", "التغابن", "الطلاق", "التحريم", "الملك", "القلم", "الحاقة", "المعارج",
    "نوح", "الجن", "المزمل", "المدثر", "القيامة", "الإنسان", "المرسلات", "النبأ", "النازعات", "عبس",
    "التكوير", "الانفطار", "المطففين", "الانشقاق", "البروج", "الطارق", "الأعلى", "الغاشية", "الفجر", "البلد",
    "الشمس", "الليل", "الضحى", "الشرح", "التين", "العلق", "القدر", "البينة", "الزلزلة", "العاديات",
    "القارعة", "التكاثر", "العصر", "الهمزة", "الفيل", "قريش", "الماعون", "الكوثر", "الكافرون", "النصر",
    "المسد", "الإخلاص", "الفلق", "الناس",
)
