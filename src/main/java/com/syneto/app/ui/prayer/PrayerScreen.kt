/*
 * Shows one day of prayer times and an adhan on/off switch. It loads settings and computes today's
 * times in the configured zone. It picks the next prayer still ahead and shows it with a countdown
 * above the full list. A one-second ticker keeps the clock current unless a fixed time is passed
 * in. Turning the adhan on may first need permissions: the switch sets a pending flag and asks for
 * one permission, and a lifecycle observer checks again on each resume, asking for exact alarms
 * once notifications are granted and then calling setAdhan, which saves the flag, reschedules and
 * clears the pending state.
 */
package com.syneto.app.ui.prayer

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syneto.app.Hijri
import com.syneto.app.adhan.AdhanScheduler
import com.syneto.app.data.SettingsStore
import com.syneto.app.data.V2Settings
import com.syneto.app.prayer.CalcMethods
import com.syneto.app.prayer.Prayer
import com.syneto.app.prayer.PrayerCalculator
import com.syneto.app.ui.quran.arabicDigits
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * A non-null time freezes the clock because the ticker is skipped. Setting enablePermissions to
 * false removes the resume observer and lets the switch turn the adhan on without checking grants.
 */
@Composable
fun PrayerScreen(
    settings: V2Settings? = null,
    time: ZonedDateTime? = null,
    enablePermissions: Boolean = true,
) {
    val context = LocalContext.current
    val store = remember { SettingsStore(context) }
    // The remember block runs only on first composition, so store.load() is read once; after that,
    // settings change here only through setAdhan.
    val settingsState = remember { mutableStateOf(settings ?: store.load()) }
    val nowState = remember { mutableStateOf(time ?: ZonedDateTime.now()) }
    // True while the user has asked to turn the adhan on but a grant is still missing; it selects
    // the waiting status text and arms the resume observer.
    val pendingEnable = remember { mutableStateOf(false) }

    // Never reset in this code, so the resume observer starts the exact-alarm request at most once
    // while this composition lives.
    val exactAlarmAsked = remember { mutableStateOf(false) }
    // A counter used only as a remember key: each ON_RESUME bumps it, so both grant checks below
    // run again after the user returns from a permission dialog or system settings.
    val resumeCountState = remember { mutableStateOf(0) }
    val notificationsGranted = remember(resumeCountState.value, context) { AdhanPermissions.notificationsGranted(context) }
    val exactAlarmGranted = remember(resumeCountState.value, context) { AdhanPermissions.exactAlarmGranted(context) }

    if (enablePermissions) {
        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Bumped on every resume, even when nothing is pending, so the warning links
                    // under the switch reflect grants changed in system settings.
                    resumeCountState.value += 1
                    if (pendingEnable.value) {
                        val notifOk = AdhanPermissions.notificationsGranted(context)
                        val alarmOk = AdhanPermissions.exactAlarmGranted(context)
                        when {
                            // Second step of the chain. If the user granted notifications in the
                            // dialog, the next resume finds the exact-alarm grant still missing
                            // and asks for it. A later resume with both granted takes the branch
                            // below; if notifications are still denied, neither branch matches and
                            // pending stays true.
                            notifOk && !alarmOk && !exactAlarmAsked.value -> {
                                exactAlarmAsked.value = true
                                (context as? Activity)?.let { AdhanPermissions.requestExactAlarms(it) }
                            }
                            notifOk && alarmOk -> setAdhan(store, context, settingsState, pendingEnable, true)
                        }
                    }
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer when the owner changes or the composable leaves stops it from
            // writing state of a composition that no longer exists.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }

    if (time == null) {
        // Keyed on Unit, so one loop runs for the whole composition and is cancelled when it
        // leaves; each tick recomposes the screen, which updates the date, the next prayer and the
        // countdown.
        LaunchedEffect(Unit) {
            while (true) {
                nowState.value = ZonedDateTime.now()
                delay(1_000)
            }
        }
    }

    // Rebuilt only when the zone id changes; ZoneId.of throws for an id it cannot parse.
    val zone = remember(settingsState.value.timezoneId) { ZoneId.of(settingsState.value.timezoneId) }
    // The date comes from the configured zone, not the device zone. If the device has passed
    // midnight but that zone has not, the previous day's times are still shown.
    val today = nowState.value.withZoneSameInstant(zone).toLocalDate()
    // Keyed on settings and date, not on the ticking clock, so the calculation runs again only
    // when settings change or the day rolls over.
    val times = remember(settingsState.value, today) {
        PrayerCalculator.compute(
            date = today,
            latitude = settingsState.value.latitude,
            longitude = settingsState.value.longitude,
            zone = zone,
            method = CalcMethods.byId(settingsState.value.calcMethodId),
            asrHanafi = settingsState.value.asrHanafi,
        )
    }
    val now = nowState.value
    // Walks Prayer.entries in declaration order, skipping prayers with no time, and takes the
    // first one strictly after now. With times 12:10 and 15:30 and now at 13:00, it picks 15:30. A
    // time equal to now is already past. After the last prayer the result is null and the "day
    // finished" text is shown.
    val next = remember(times, now) {
        Prayer.entries.mapNotNull { prayer -> times[prayer]?.let { prayer to it } }.firstOrNull { it.second.isAfter(now) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(settingsState.value.cityName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    "${Hijri.format(today)} • ${today.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale("ar")))}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(10.dp))
                if (next != null) {
                    Text("الصلاة القادمة: ${next.first.arabic}", style = MaterialTheme.typography.titleMedium)
                    Text(arabicTime(next.second), style = MaterialTheme.typography.displaySmall)
                    // toMinutes truncates, so 2 minutes 59 seconds left shows 2. coerceAtLeast(0)
                    // keeps the value from going below zero.
                    val minutes = Duration.between(nowState.value, next.second).toMinutes().toInt().coerceAtLeast(0)
                    Text("باقي ${arabicDigits(minutes)} دقيقة", style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text("انتهت صلوات اليوم", style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Every prayer gets a row. A missing time shows a dash, and only the next prayer
                // is drawn bold and in the primary colour.
                Prayer.entries.forEach { prayer ->
                    val time = times[prayer]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            prayer.arabic,
                            fontWeight = if (next?.first == prayer) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            time?.let { arabicTime(it) } ?: "—",
                            color = if (next?.first == prayer) MaterialTheme.colorScheme.primary else Color.Unspecified,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Local copies taken during this composition; the switch callback reads these, not
                // values rechecked at click time.
                val notifGranted = notificationsGranted
                val alarmGranted = exactAlarmGranted
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("أذان الصلوات", style = MaterialTheme.typography.titleMedium)
                        Text(
                            when {
                                settingsState.value.adhanEnabled -> "مفعّل — هيتنادى لكل صلاة"
                                pendingEnable.value -> "مستني إذن الإشعارات والمنبه الدقيق"
                                else -> "متوقف"
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Turning off always applies at once. Turning on applies at once when
                    // permissions are ignored or both are granted. Otherwise the flag goes pending
                    // and one request starts, notifications first, and the resume observer
                    // continues. If the context is not an Activity, nothing is requested and the
                    // flag stays pending.
                    Switch(
                        checked = settingsState.value.adhanEnabled,
                        onCheckedChange = { wantOn ->
                            if (!wantOn) {
                                setAdhan(store, context, settingsState, pendingEnable, false)
                            } else if (!enablePermissions || (notifGranted && alarmGranted)) {
                                setAdhan(store, context, settingsState, pendingEnable, true)
                            } else {
                                pendingEnable.value = true
                                val activity = context as? Activity
                                when {
                                    !notifGranted && activity != null -> AdhanPermissions.requestNotifications(activity)
                                    !alarmGranted && activity != null -> {
                                        exactAlarmAsked.value = true
                                        AdhanPermissions.requestExactAlarms(activity)
                                    }
                                }
                            }
                        },
                    )
                }
                // Only one warning shows at a time, the notification one first, matching the order
                // in which permissions are requested.
                if (!notifGranted) {
                    Text(
                        "الإشعارات مقفولة — افتح الإعدادات",
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clickable { AdhanPermissions.openNotificationSettings(context) },
                        color = MaterialTheme.colorScheme.error,
                        textDecoration = TextDecoration.Underline,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else if (!alarmGranted) {
                    Text(
                        "المنبه الدقيق مقفول — افتح الإعدادات",
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clickable { AdhanPermissions.openExactAlarmSettings(context) },
                        color = MaterialTheme.colorScheme.error,
                        textDecoration = TextDecoration.Underline,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Shared by the switch and the resume observer, so both paths end with the same save, state
 * update, reschedule and pending reset.
 */
private fun setAdhan(
    store: SettingsStore,
    context: Context,
    settingsState: MutableState<V2Settings>,
    pendingEnable: MutableState<Boolean>,
    enabled: Boolean,
) {
    // Built from a fresh store load, not from settingsState, so the saved record is the stored
    // settings with only the flag changed; the screen state is then replaced with that record.
    val updated = store.load().copy(adhanEnabled = enabled)
    store.save(updated)
    settingsState.value = updated
    AdhanScheduler.reschedule(context)
    pendingEnable.value = false
}

// Formats as HH:mm and maps ASCII digits to Arabic-Indic digits.
private fun arabicTime(value: ZonedDateTime): String {
    val raw = value.format(DateTimeFormatter.ofPattern("HH:mm"))
    // Each digit moves by 0x660 minus the code of '0'. For "05:07", '5' (0x35) becomes 0x665 and
    // '7' (0x37) becomes 0x667, while the colon is left as it is.
    return raw.map { ch ->
        if (ch in '0'..'9') (ch.code + (0x660 - '0'.code)).toChar() else ch
    }.joinToString("")
}
