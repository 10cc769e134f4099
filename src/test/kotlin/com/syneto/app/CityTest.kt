package com.syneto.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.syneto.app.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CityTest {
    init { Stubs.server }

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun search(query: String) {
        rule.activity.setContent { RafiqTheme { AppRoot() } }
        // the update banner floats over the top of every tab until it is dismissed
        rule.waitUntil(10_000) { rule.onAllNodesWithText("لاحقاً").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("لاحقاً").performClick()
        rule.onNodeWithText("المدينة").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
    }

    @Test
    fun choosingACityMovesThePrayerTab() {
        search("إندونيسيا")
        rule.onNodeWithText("جاكرتا — إندونيسيا").performClick()
        rule.onNodeWithText("الصلاة").performClick()
        rule.onNodeWithText("جاكرتا").assertIsDisplayed()
        rule.onAllNodesWithText("١١:٥١").assertCountEquals(0)
        val saved = SettingsStore(ApplicationProvider.getApplicationContext()).load()
        assertEquals("Asia/Jakarta", saved.timezoneId)
        assertEquals(106.8456, saved.longitude, 1e-3)
    }

    @Test
    fun aQueryThatMatchesNothingListsNothing() {
        search("أطلانتس")
        rule.onAllNodesWithText("—", substring = true).assertCountEquals(0)
        rule.onNodeWithText("الصلاة").performClick()
        rule.onNodeWithText("القاهرة").assertIsDisplayed()
    }
}
