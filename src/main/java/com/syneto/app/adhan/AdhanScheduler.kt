/*
 * Turns the saved location and calculation settings into alarms that fire AdhanReceiver at each
 * remaining adhan time of today and tomorrow. It also builds the high-importance notification,
 * with the bundled adhan sound, that is shown when an alarm fires. The receiver calls reschedule
 * again after each alarm, so the two-day window keeps moving forward. notifyPrayer creates the
 * notification channel on demand before posting.
 */
package com.syneto.app.adhan

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.syneto.app.R
import com.syneto.app.data.SettingsStore
import com.syneto.app.prayer.CalcMethods
import com.syneto.app.prayer.Prayer
import com.syneto.app.prayer.PrayerCalculator
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Schedules the prayer alarms for today and tomorrow and posts a
 * notification with the bundled adhan sound when one fires.
 */
object AdhanScheduler {

    const val EXTRA_PRAYER = "prayer"
    private const val CHANNEL_ID = "adhan"
    /**
     * A single fixed ID, so a new adhan notification replaces any earlier one still showing.
     */
    private const val NOTIFICATION_ID = 7

    /**
     * Times missing or already past, every time when adhan is disabled, and every time of yesterday
     * and of the day after tomorrow have the same PendingIntents cancelled instead of set, so a
     * change of city or settings, or turning the setting off, clears alarms armed earlier.
     */
    fun reschedule(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        val settings = SettingsStore(context).load()
        // ZoneId.of throws if the stored timezone id is not a valid zone.
        val zone = ZoneId.of(settings.timezoneId)
        val now = ZonedDateTime.now(zone)

        for (dayOffset in -1..2) {
            // Day 0 is today in the configured zone and day 1 is tomorrow, so an upcoming alarm
            // still exists after today's last prayer has passed. Days -1 and 2 are only cancelled:
            // a previous city a day behind armed yesterday as its today, and one a day ahead
            // armed the day after tomorrow as its tomorrow.
            val date = LocalDate.now(zone).plusDays(dayOffset.toLong())
            val times = PrayerCalculator.compute(
                date = date,
                latitude = settings.latitude,
                longitude = settings.longitude,
                zone = zone,
                method = CalcMethods.byId(settings.calcMethodId),
                asrHanafi = settings.asrHanafi,
            )
            for (prayer in Prayer.adhanable) {
                val intent = Intent(context, AdhanReceiver::class.java)
                    .putExtra(EXTRA_PRAYER, prayer.key)
                    // Unique per prayer+day so PendingIntents don't collide.
                    .setData(Uri.parse("rafiq-adhan://${prayer.key}/$date"))
                // The request code is the prayer's ordinal whichever day arms it, so a prayer on
                // one date (named by the data URI) keeps one alarm, armed as tomorrow's or as
                // today's, and FLAG_UPDATE_CURRENT replaces it on the next reschedule.
                val pending = PendingIntent.getBroadcast(
                    context,
                    prayer.ordinal,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // A prayer with no computed time for this date, or one already past, is cancelled.
                val at = times[prayer]
                if (dayOffset !in 0..1 || !settings.adhanEnabled || at == null || !at.isAfter(now)) {
                    alarmManager.cancel(pending)
                    continue
                }
                val triggerMs = at.toInstant().toEpochMilli()
                // canScheduleExactAlarms exists only from Android 12 (S); older versions always
                // get exact alarms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    // Fall back to inexact when exact alarms aren't allowed.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pending)
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pending)
                }
            }
        }
    }

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so changes to its sound or importance here won't
        // reach installs that already created it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/${R.raw.adhan}"
        )
        // Alarm usage routes the adhan sound through the alarm audio stream.
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val channel = NotificationChannel(
            CHANNEL_ID,
            "الأذان",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(soundUri, audio)
            enableVibration(true)
            description = "أذان الصلوات الخمس"
        }
        manager.createNotificationChannel(channel)
    }

    fun notifyPrayer(context: Context, prayer: Prayer) {
        ensureChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("حان وقت صلاة ${prayer.arabic}")
            .setContentText("الله أكبر — حي على الصلاة")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Exceptions from notify are swallowed rather than propagating into the receiver.
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }
}
