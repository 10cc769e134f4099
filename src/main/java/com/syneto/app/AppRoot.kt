/*
 * The app's single screen: the prayer, qibla, mushaf and city tabs along the bottom, with the
 * update banner floating at the top. CityScreen picks the saved city from the offline table.
 */
package com.syneto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syneto.app.adhan.AdhanScheduler
import com.syneto.app.data.SettingsStore
import com.syneto.app.data.update.UpdateManager
import com.syneto.app.ui.prayer.PrayerScreen
import com.syneto.app.ui.qibla.QiblaScreen
import com.syneto.app.ui.quran.ReaderScreen
import com.syneto.app.ui.update.UpdateBanner
import java.util.TimeZone

private val tabs = listOf("الصلاة", "القبلة", "المصحف", "المدينة")

@Composable
fun AppRoot() {
    val context = LocalContext.current
    val updates = remember { UpdateManager(context) }
    var tab by rememberSaveable { mutableStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, label ->
                    NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = {}, label = { Text(label) })
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                0 -> PrayerScreen()
                1 -> QiblaScreen()
                2 -> ReaderScreen()
                else -> CityScreen()
            }
            UpdateBanner(updates, Modifier.align(Alignment.TopCenter))
        }
    }
}

@Composable
private fun CityScreen() {
    val context = LocalContext.current
    val store = remember { SettingsStore(context) }
    var query by remember { mutableStateOf(Cities.guessCountry(TimeZone.getDefault().id) ?: "") }
    var saved by remember { mutableStateOf(store.load().cityName) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text("المدينة الحالية: $saved")
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            label = { Text("ابحث عن مدينة أو دولة") },
            modifier = Modifier.fillMaxWidth(),
        )
        LazyColumn(Modifier.fillMaxWidth()) {
            items(Cities.search(query)) { city ->
                Text(
                    "${city.name} — ${city.country}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            store.save(
                                store.load().copy(
                                    cityName = city.name,
                                    latitude = city.latitude,
                                    longitude = city.longitude,
                                    timezoneId = city.timezone,
                                )
                            )
                            saved = city.name
                            AdhanScheduler.reschedule(context)
                        }
                        .padding(vertical = 10.dp),
                )
            }
        }
    }
}
