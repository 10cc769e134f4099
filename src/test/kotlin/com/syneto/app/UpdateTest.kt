/*
 * Robolectric Compose tests render UpdateBanner with a new UpdateManager and drive it through its
 * states against stub servers. showBanner sets update.feed, keeps the manager the composition
 * builds and waits for the first check to settle. feedServer serves a custom version.json beside
 * the shared sample APK. The tests cover a newer version that downloads, verifies and installs
 * through the install-permission settings page, the same version, a checksum mismatch with retry,
 * and a missing feed with dismiss. restoreFeed repoints all three app URLs at the shared server
 * after each test.
 */
package com.syneto.app

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syneto.app.data.update.UpdateManager
import com.syneto.app.data.update.UpdateState
import com.syneto.app.ui.update.UpdateBanner
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * It is assigned inside the composition, so it can only be used after showBanner has composed.
     */
    private lateinit var manager: UpdateManager

    /**
     * Tests change update.feed, so resetting all three properties keeps later tests on the shared
     * stubs server.
     */
    @After
    fun restoreFeed() = Stubs.server.pointAppHere()

    /** The banner as AppRoot shows it, its feed from [feed] or the stubs server's own. */
    private fun showBanner(feed: String = Stubs.server.base + "app/version.json") {
        // The property is set before composing so the manager built below uses the chosen feed.
        System.setProperty("update.feed", feed)
        // remember keeps one manager across recompositions, and also keeps a reference to it for
        // assertions.
        rule.activity.setContent { RafiqTheme { UpdateBanner(remember { UpdateManager(rule.activity).also { manager = it } }) } }
        // This returns once the first check leaves Idle and Checking, whatever its outcome.
        rule.waitUntil(10_000) { manager.state.value !is UpdateState.Checking && manager.state.value != UpdateState.Idle }
    }

    /** A stubs server whose feed is [feed] with the sample APK beside it. */
    private fun feedServer(feed: String): StubServer {
        val root = Files.createTempDirectory("feed").toFile()
        File(root, "app").mkdirs()
        File(root, "app/version.json").writeText(feed)
        // StubServer computes the size and SHA-256 from this APK unless the feed gives its own.
        File(Stubs.root, "app/update.apk").copyTo(File(root, "app/update.apk"))
        // A new server on a free port, which callers close with use.
        return StubServer(root)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun downloadsChecksAndInstallsANewerVersion() {
        showBanner()
        rule.onNodeWithText("في نسخة جديدة 1.1").assertIsDisplayed()
        rule.onNodeWithText("تحسينات في عرض المصحف").assertIsDisplayed()
        rule.onNodeWithText("تنزيل التحديث").performClick()
        // The download and its checksum check finish before install is offered.
        waitForText("التحديث جاهز ومتحقق منه")
        // without the install grant, the banner asks for it in the settings
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        rule.onNodeWithText("تثبيت").performClick()
        rule.onNodeWithText("فتح الإعدادات").performClick()
        val settings = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings intent opens this package's own unknown-sources page.
        assertEquals("package:com.syneto.app", settings.dataString)
        // back with the grant, the same verified file installs
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("تثبيت").performClick()
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is shared through the app's FileProvider, with read permission granted to the
        // installer.
        assertEquals("com.syneto.app.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun theSameVersionShowsNothing() {
        // A feed with versionCode 1 is not treated as newer, so the check ends UpToDate and the
        // banner shows no offer.
        feedServer("""{"versionCode": 1, "versionName": "1.0", "changelog": "x"}""").use { showBanner(it.base + "app/version.json") }
        assertEquals(UpdateState.UpToDate, manager.state.value)
        rule.onAllNodesWithText("في نسخة جديدة", substring = true).assertCountEquals(0)
    }

    @Test
    fun aWrongChecksumFailsAndRetryChecksAgain() {
        // The feed gives its own sha256, so StubServer keeps it, and the downloaded APK's hash
        // cannot match it.
        feedServer("""{"versionCode": 2, "versionName": "1.1", "sha256": "00ff"}""").use {
            showBanner(it.base + "app/version.json")
            rule.onNodeWithText("تنزيل التحديث").performClick()
            waitForText("إعادة المحاولة")
            assertTrue(manager.state.value is UpdateState.Failed)
            // The failed download leaves nothing in filesDir/updates.
            assertTrue(File(rule.activity.filesDir, "updates").list().isNullOrEmpty())
            // Retry runs the check again and returns to the offer.
            rule.onNodeWithText("إعادة المحاولة").performClick()
            waitForText("في نسخة جديدة 1.1")
        }
    }

    @Test
    fun anUnreachableFeedFailsAndDismissHides() {
        // missing.json is not under the stubs root, so the 404 fails the check.
        showBanner(Stubs.server.base + "app/missing.json")
        assertTrue(manager.state.value is UpdateState.Failed)
        rule.onNodeWithText("إعادة المحاولة").assertIsDisplayed()
        // Dismissing hides the whole banner, retry button included.
        rule.onNodeWithText("لاحقاً").performClick()
        rule.onAllNodesWithText("إعادة المحاولة").assertCountEquals(0)
    }
}
