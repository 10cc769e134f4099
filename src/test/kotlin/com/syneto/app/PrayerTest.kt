package com.syneto.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.syneto.app.adhan.AdhanReceiver
import com.syneto.app.adhan.AdhanScheduler
import com.syneto.app.data.SettingsStore
import com.syneto.app.data.V2Settings
import com.syneto.app.prayer.CalcMethods
import com.syneto.app.prayer.Prayer
import com.syneto.app.prayer.PrayerCalculator
import com.syneto.app.ui.prayer.PrayerScreen
import com.syneto.app.ui.qibla.QiblaScreen
import com.syneto.app.ui.qibla.qiblaBearing
import com.syneto.app.ui.quran.arabicDigits
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PrayerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cairo = V2Settings()
    private val jakarta = V2Settings("جاكرتا", -6.2088, 106.8456, "Asia/Jakarta")
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The prayer screen for [settings] saved as the user's, at a fixed [time]. */
    private fun showPrayers(settings: V2Settings, time: String) {
        SettingsStore(app).save(settings)
        rule.activity.setContent { RafiqTheme { PrayerScreen(time = ZonedDateTime.parse(time), enablePermissions = false) } }
    }

    @Test
    fun showsTheDayForCairo() {
        showPrayers(cairo, "2026-12-17T13:00+02:00[Africa/Cairo]")
        listOf("٠٥:١٢", "٠٦:٤٥", "١١:٥١", "١٦:٥٨", "١٨:٢١").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("الصلاة القادمة: العصر").assertIsDisplayed()
        rule.onNodeWithText("باقي ٩٩ دقيقة").assertIsDisplayed()
        rule.onNodeWithText("٨ رجب ١٤٤٨ هـ", substring = true).assertIsDisplayed()
    }

    @Test
    fun showsTheDayForJakartaInItsZone() {
        showPrayers(jakarta, "2026-03-20T12:00+07:00[Asia/Jakarta]")
        rule.onNodeWithText("جاكرتا").assertIsDisplayed()
        listOf("٠٤:٤٢", "٠٥:٥٧", "١٢:٠٠", "١٨:٠٣", "١٩:١١").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        // a time equal to now has passed: asr is next, shown in the list and as the next prayer
        rule.onNodeWithText("الصلاة القادمة: العصر").assertIsDisplayed()
        rule.onAllNodesWithText("١٥:١١").assertCountEquals(2)
        rule.onNodeWithText("١ شوال ١٤٤٧ هـ", substring = true).assertIsDisplayed()
    }

    @Test
    fun aPrayerWithoutATimeShowsADash() {
        showPrayers(V2Settings("ريكيافيك", 64.1466, -21.9426, "Atlantic/Reykjavik"), "2026-06-21T12:00Z[Atlantic/Reykjavik]")
        // fajr and isha: the sun never gets that far below the horizon
        rule.onAllNodesWithText("—").assertCountEquals(2)
    }

    @Test
    fun adhanSwitchArmsAndCancelsTheAlarms() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        rule.activity.setContent { RafiqTheme { PrayerScreen() } }
        rule.onNode(isToggleable()).performClick()
        assertTrue(SettingsStore(app).load().adhanEnabled)
        val now = System.currentTimeMillis()
        // the rest of today and all five of tomorrow
        assertTrue(alarms.size in 5..10)
        assertTrue(alarms.all { it.triggerAtMs > now && it.triggerAtMs < now + Duration.ofDays(2).toMillis() })
        rule.onNode(isToggleable()).performClick()
        assertTrue(alarms.isEmpty())
        assertEquals(false, SettingsStore(app).load().adhanEnabled)
    }

    @Test
    fun anotherCityThenAdhanOffLeavesNoAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // two cities on one date now, the second already past a prayer that the first has ahead
        val now = ZonedDateTime.now()
        val today = Cities.all.associateWith { city ->
            val zone = ZoneId.of(city.timezone)
            PrayerCalculator.compute(LocalDate.now(zone), city.latitude, city.longitude, zone, CalcMethods.byId("egyptian"), false)
        }
        val (first, second) = Cities.all.flatMap { a -> Cities.all.map { a to it } }.first { (a, b) ->
            LocalDate.now(ZoneId.of(a.timezone)) == LocalDate.now(ZoneId.of(b.timezone)) && Prayer.adhanable.any {
                today.getValue(a)[it]?.isAfter(now.plusMinutes(5)) == true && today.getValue(b)[it]?.isAfter(now) != true
            }
        }
        SettingsStore(app).save(V2Settings(first.name, first.latitude, first.longitude, first.timezone))
        Stubs.server
        rule.activity.setContent { RafiqTheme { AppRoot() } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("لاحقاً").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("لاحقاً").performClick()
        rule.onNode(isToggleable()).performClick()
        assertTrue(alarms.isNotEmpty())
        rule.onNodeWithText("المدينة").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(second.name)
        rule.onNodeWithText("${second.name} — ${second.country}").performClick()
        rule.onNodeWithText("الصلاة").performClick()
        rule.onNode(isToggleable()).performClick()
        assertTrue(alarms.isEmpty())
    }

    // Kiritimati (UTC+14) is a whole day ahead of Honolulu (UTC-10)
    private val honolulu = V2Settings("هونولولو", 21.31, -157.86, "Pacific/Honolulu")
    private val kiritimati = V2Settings("كيريتيماتي", 1.87, -157.36, "Pacific/Kiritimati")

    /** Switches the adhan on in [first], saves [second]'s location and reschedules as the city tab does, then switches it off. */
    private fun adhanOnThenCityThenOff(first: V2Settings, second: V2Settings) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SettingsStore(app).save(first)
        rule.activity.setContent { RafiqTheme { PrayerScreen() } }
        rule.onNode(isToggleable()).performClick()
        SettingsStore(app).save(SettingsStore(app).load().copy(cityName = second.cityName, latitude = second.latitude, longitude = second.longitude, timezoneId = second.timezoneId))
        AdhanScheduler.reschedule(app)
        rule.onNode(isToggleable()).performClick()
    }

    @Test
    fun aCityADayBehindThenAdhanOffLeavesNoAlarm() {
        adhanOnThenCityThenOff(kiritimati, honolulu)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun aCityADayAheadThenAdhanOffLeavesNoAlarm() {
        adhanOnThenCityThenOff(honolulu, kiritimati)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun adhanSwitchWithoutNotificationGrantAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.activity.setContent { RafiqTheme { PrayerScreen() } }
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("مستني إذن الإشعارات والمنبه الدقيق").assertIsDisplayed()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        assertEquals(false, SettingsStore(app).load().adhanEnabled)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun adhanReceiverNotifiesAndRearms() {
        SettingsStore(app).save(V2Settings(adhanEnabled = true))
        AdhanReceiver().onReceive(app, Intent().putExtra(AdhanScheduler.EXTRA_PRAYER, "maghrib"))
        val posted = notifications.getNotification(7)
        assertEquals("حان وقت صلاة المغرب", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertTrue(alarms.size >= 5)
    }

    @Test
    fun adhanReceiverWithAnUnknownKeyOnlyRearms() {
        SettingsStore(app).save(V2Settings(adhanEnabled = true))
        AdhanReceiver().onReceive(app, Intent().putExtra(AdhanScheduler.EXTRA_PRAYER, "duha"))
        assertNull(notifications.getNotification(7))
        assertTrue(alarms.size >= 5)
    }

    @Test
    fun qiblaShowsTheBearingForTheSavedCity() {
        SettingsStore(app).save(jakarta)
        rule.activity.setContent { RafiqTheme { QiblaScreen() } }
        rule.onNodeWithText("جاكرتا", substring = true).assertTextContains("${arabicDigits(295)}°", substring = true)
        assertEquals(136, qiblaBearing(cairo.latitude, cairo.longitude).toInt())
    }

    @Test
    fun qiblaWithoutARotationSensorSaysSo() {
        rule.activity.setContent { RafiqTheme { QiblaScreen(cairo) } }
        rule.onNodeWithText("${arabicDigits(136)}°", substring = true).assertIsDisplayed()
        rule.onNodeWithText("\u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0627\u0641\u064a\u0647\u0648\u0634", substring = true).assertIsDisplayed()
    }

    @Test
    fun calculatorRules() {
        val date = LocalDate.of(2026, 12, 17)
        val riyadh = ZoneId.of("Asia/Riyadh")
        fun times(method: String, hanafi: Boolean = false) =
            PrayerCalculator.compute(date, 24.7136, 46.6753, riyadh, CalcMethods.byId(method), hanafi)
        for (method in listOf("umm_al_qura", "qatar")) {
            val t = times(method)
            assertEquals(Duration.ofMinutes(90), Duration.between(t[Prayer.MAGHRIB], t[Prayer.ISHA]))
        }
        assertTrue(times("egyptian", hanafi = true)[Prayer.ASR]!!.isAfter(times("egyptian")[Prayer.ASR]!!.plusMinutes(30)))
        assertEquals(times("egyptian"), times("no-such-method"))
        // on the night the clocks go forward, dhuhr stays on the clock of the day after
        val (switch, after) = listOf(29, 30).map {
            PrayerCalculator.compute(LocalDate.of(2026, 3, it), 52.52, 13.405, ZoneId.of("Europe/Berlin"), CalcMethods.byId("egyptian"), false)[Prayer.DHUHR]!!
        }
        assertTrue(Duration.between(switch.toLocalTime(), after.toLocalTime()).abs() < Duration.ofMinutes(2))
    }
}
