/*
 * One day's computed times in a zone; a prayer whose angle the sun never reaches maps to null.
 */
package com.syneto.app.prayer

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

data class PrayerTimes(
    val date: LocalDate,
    val zone: ZoneId,
    val times: Map<Prayer, ZonedDateTime?>,
) {
    operator fun get(prayer: Prayer): ZonedDateTime? = times[prayer]
}
