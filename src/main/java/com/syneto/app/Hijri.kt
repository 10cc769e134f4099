/*
 * Formats a Gregorian date as its Umm al-Qura Hijri date in Arabic: day, month name, year.
 */
package com.syneto.app

import com.syneto.app.ui.quran.arabicDigits
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

object Hijri {

    private val months = listOf(
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
        "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة",
    )

    /** For example 2025-03-01 gives "١ رمضان ١٤٤٦ هـ". */
    fun format(date: LocalDate): String {
        val hijri = HijrahDate.from(date)
        val day = hijri.get(ChronoField.DAY_OF_MONTH)
        val month = months[hijri.get(ChronoField.MONTH_OF_YEAR) - 1]
        return "${arabicDigits(day)} $month ${arabicDigits(hijri.get(ChronoField.YEAR))} هـ"
    }
}
