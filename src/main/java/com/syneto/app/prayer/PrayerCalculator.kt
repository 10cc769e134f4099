/*
 * Computes one day's prayer times on the device from latitude, longitude, time zone and a
 * CalcMethod, and returns them as a PrayerTimes of zoned times. compute turns the date into a
 * Julian day shifted by longitude. It then refines each time twice through angleTime, asrTime and
 * midDay, which all take declination and equation of time from sunPosition at jd plus the current
 * day-fraction estimate. Times stay in local solar hours until the end, when they are moved to the
 * zone's clock and toDateTime applies per-prayer minute adjustments. A time the sun never reaches
 * comes back as null.
 */
package com.syneto.app.prayer

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * حاسبة مواقيت الصلاة محليًا (صيغة وقت الشمس).
 */
object PrayerCalculator {

    private fun dsin(d: Double) = sin(Math.toRadians(d))
    private fun dcos(d: Double) = cos(Math.toRadians(d))
    private fun dtan(d: Double) = tan(Math.toRadians(d))
    private fun darcsin(x: Double) = Math.toDegrees(asin(x.coerceIn(-1.0, 1.0)))
    private fun darccos(x: Double) = Math.toDegrees(acos(x.coerceIn(-1.0, 1.0)))
    private fun darctan2(y: Double, x: Double) = Math.toDegrees(atan2(y, x))
    private fun darccot(x: Double) = Math.toDegrees(atan(1.0 / x))

    /**
     * Wraps any angle into [0, 360). For example, -30 - 360*floor(-0.083) = -30 + 360 = 330.
     */
    private fun fixAngle(a: Double): Double {
        val v = a - 360.0 * floor(a / 360.0); return if (v < 0) v + 360.0 else v
    }

    /**
     * Does the same wrap on a 24-hour clock, so -1.5 becomes 22.5.
     */
    private fun fixHour(a: Double): Double {
        val v = a - 24.0 * floor(a / 24.0); return if (v < 0) v + 24.0 else v
    }

    /**
     * Gives the Julian day at 0h for a Gregorian date, counting January and February as months 13
     * and 14 of the year before. For 2000-01-01: y=1999, m=13, a=19, b=-13, so the result is
     * 2452653 + 428 + 1 - 13 - 1524.5 = 2451544.5.
     */
    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year; var m = month
        if (m <= 2) { y -= 1; m += 12 }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    /**
     * d counts days from Julian day 2451545.0. Declination comes back in degrees. The equation of
     * time comes back in hours, as mean longitude over 15 minus right ascension in hours.
     */
    private fun sunPosition(jd: Double): Pair<Double, Double> { // (declination, equation of time)
        val d = jd - 2451545.0
        val g = fixAngle(357.529 + 0.98560028 * d)
        val q = fixAngle(280.459 + 0.98564736 * d)
        val l = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g))
        val e = 23.439 - 0.00000036 * d
        val ra = darctan2(dcos(e) * dsin(l), dcos(l)) / 15.0
        val rah = fixHour(ra)
        val eqt = q / 15.0 - rah
        val dec = darcsin(dsin(e) * dsin(l))
        return dec to eqt
    }

    /**
     * Solar noon in local solar hours is 12 minus the equation of time taken at jd + t.
     */
    private fun midDay(jd: Double, t: Double): Double {
        val (_, eqt) = sunPosition(jd + t)
        return 12.0 - eqt
    }

    /**
     * Finds the hour angle for the sun at angle degrees below the horizon. ccw subtracts it from
     * noon for morning times, and otherwise it is added for evening times. When cosa falls outside
     * [-1, 1], the sun never reaches that depression on that day, and NaN is returned, which
     * toDateTime turns into null.
     */
    private fun angleTime(jd: Double, lat: Double, angle: Double, t: Double, ccw: Boolean): Double {
        val (dec, _) = sunPosition(jd + t)
        val noon = midDay(jd, t)
        val cosa = (-dsin(angle) - dsin(dec) * dsin(lat)) / (dcos(dec) * dcos(lat))
        if (cosa > 1.0 || cosa < -1.0) return Double.NaN
        val ha = darccos(cosa) / 15.0
        return if (ccw) noon - ha else noon + ha
    }

    private fun asrTime(jd: Double, factor: Double, lat: Double, t: Double): Double {
        val (dec, _) = sunPosition(jd + t)
        val noon = midDay(jd, t)
        // The shadow factor of 1 or 2 plus tan|lat - dec| gives the sun's altitude through arccot.
        // It is passed in negated, so the depression formula used for the other times yields an
        // altitude above the horizon, always added after noon.
        val cosa = (-dsin(-darccot(factor + dtan(abs(lat - dec)))) - dsin(dec) * dsin(lat)) / (dcos(dec) * dcos(lat))
        if (cosa > 1.0 || cosa < -1.0) return Double.NaN
        return noon + darccos(cosa) / 15.0
    }

    /**
     * Rounds the hours to whole minutes, adds the prayer's adjustment, then wraps the total into
     * the day that starts at date. For example, 25.25 hours is 1515 minutes, and 1515 mod 1440 =
     * 75, which gives 01:15 on the same date, never the next day. The second modulo keeps negative
     * totals positive. The minutes count on the date's wall clock, so a daylight saving switch in
     * the night doesn't shift the times after it.
     */
    private fun toDateTime(adj: Map<Prayer, Int>, date: ZonedDateTime, hours: Double, p: Prayer): ZonedDateTime? {
        if (hours.isNaN() || hours.isInfinite()) return null
        val minutes = Math.round(hours * 60).toInt() + (adj[p] ?: 0)
        val mod = ((minutes % (24 * 60)) + 24 * 60) % (24 * 60)
        return date.toLocalDateTime().plusMinutes(mod.toLong()).atZone(date.zone)
    }

    fun compute(
        date: LocalDate,
        latitude: Double,
        longitude: Double,
        zone: ZoneId,
        method: CalcMethod,
        asrHanafi: Boolean,
        adjustments: Map<Prayer, Int> = emptyMap()
    ): PrayerTimes {
        val dateStart = date.atStartOfDay(zone)
        // The offset is read at noon, so one offset serves the whole day. For example, +02:00
        // gives 7200/3600 = 2.0.
        val tzOffset = date.atTime(12, 0).atZone(zone).offset.totalSeconds / 3600.0
        val dynamicOffset = longitude / 360.0
        // Shifting by longitude/360 days, such as 0.25 at longitude 90, makes jd + t follow the
        // site's local time.
        val jdBase = julian(date.year, date.monthValue, date.dayOfMonth) - dynamicOffset
        val asrFactor = if (asrHanafi) 2.0 else 1.0
        val ishaAngle = method.ishaAngle

        // تقديرات أولية بكسور اليوم
        var asr = 13.0 / 24.0; var sunrise = 6.0 / 24.0; var dhuhr = 12.0 / 24.0; var fajr = 5.0 / 24.0; var maghrib = 18.0 / 24.0; var isha = 18.0 / 24.0

        // تمريران للتقريب: كل وقت يُعاد حسابه انطلاقًا من تقديره السابق
        repeat(2) {
            // Each estimate is a fraction of a day that is fed back as t, so the sun's position is
            // taken near the time being computed. A NaN from the first pass stays NaN in the
            // second pass.
            fajr = angleTime(jdBase, latitude, method.fajrAngle, fajr, true) / 24.0
            sunrise = angleTime(jdBase, latitude, 0.833, sunrise, true) / 24.0
            dhuhr = fixHour(midDay(jdBase, dhuhr)) / 24.0
            asr = asrTime(jdBase, asrFactor, latitude, asr) / 24.0
            maghrib = angleTime(jdBase, latitude, 0.833, maghrib, false) / 24.0
            // When there is no isha angle, isha is maghrib plus ishaMinutes, which defaults to 90
            // and so adds 1.5 hours.
            isha = if (ishaAngle != null) {
                angleTime(jdBase, latitude, ishaAngle, isha, false) / 24.0
            } else {
                (maghrib * 24 + (method.ishaMinutes ?: 90) / 60.0) / 24.0
            }
        }

        // Turns local solar hours into the zone's clock hours. At longitude 31.24 in a +2 zone
        // this is 2 - 2.083 = -0.083 hours, so times move about 5 minutes earlier.
        val timezoneAdjustment = tzOffset - longitude / 15.0
        return PrayerTimes(
            date, zone, mapOf(
                Prayer.FAJR to toDateTime(adjustments, dateStart, fajr * 24 + timezoneAdjustment, Prayer.FAJR),
                Prayer.SUNRISE to toDateTime(adjustments, dateStart, sunrise * 24 + timezoneAdjustment, Prayer.SUNRISE),
                Prayer.DHUHR to toDateTime(adjustments, dateStart, dhuhr * 24 + timezoneAdjustment, Prayer.DHUHR),
                Prayer.ASR to toDateTime(adjustments, dateStart, asr * 24 + timezoneAdjustment, Prayer.ASR),
                Prayer.MAGHRIB to toDateTime(adjustments, dateStart, maghrib * 24 + timezoneAdjustment, Prayer.MAGHRIB),
                Prayer.ISHA to toDateTime(adjustments, dateStart, isha * 24 + timezoneAdjustment, Prayer.ISHA)
            )
        )
    }
}
