/*
 * Robolectric Compose tests drive ReaderScreen against the shared stubs server. They turn pages,
 * search the surah index, open the ayah menu at measured word positions, play recitations through
 * AyahAudio, copy and share, save a setting and run the offline download service. Stubs.server is
 * touched in init, so the app's base URL properties point at it before any screen loads.
 * openReader composes the reader and waits for page text, and ayahMenu then works out a tap point
 * from that line's text layout. Tests that repoint a system property put it back in a finally
 * block.
 */
package com.syneto.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.test.onParent
import androidx.compose.ui.unit.dp
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import androidx.core.app.NotificationCompat
import com.syneto.app.data.SettingsStore
import com.syneto.app.data.audio.AyahAudio
import com.syneto.app.data.quran.MushafDownloadService
import com.syneto.app.data.quran.Qcf4Downloader
import com.syneto.app.data.quran.Qcf4Parser
import com.syneto.app.data.quran.Surahs
import com.syneto.app.ui.quran.ReaderScreen
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The fixed 411×900 dp screen gives ayahMenu and the menu-position test a set width to measure
 * lines and taps against.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class ReaderTest {
    /**
     * Init runs before the rule property is created, so the lazy server starts and pointAppHere
     * sets the qcf4, everyayah and update properties once for the run, before any activity exists.
     */
    init { Stubs.server }

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is read on each use because the rule creates the activity after this class is
     * constructed.
     */
    private val files get() = rule.activity.filesDir

    /**
     * AyahAudio is a shared object, so stopping it after each test keeps one test's playback and
     * state out of the next.
     */
    @After
    fun stopAudio() = AyahAudio.stop()

    /**
     * Polls for up to 10 seconds until any node shows the text. With substring the text may be
     * part of a longer node, such as a whole page line.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The reader as the app shows it, on page 1 of the stubs server. */
    private fun openReader(word: String = "بداية") {
        // The page loads after composition, either from filesDir or from the stubs server, which
        // is why the wait follows.
        rule.activity.setContent { RafiqTheme { ReaderScreen() } }
        waitFor(word, substring = true)
    }

    /**
     * Taps a word on the line that holds [word] (the middle one, or the one [pick] takes of the
     * line's x positions on words) and picks [action] from the ayah menu; returns the tap's window x.
     */
    private fun ayahMenu(word: String, action: String?, pick: (List<Int>) -> Int = { it[it.size / 2] }): Float {
        val line = rule.onNodeWithText(word, substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult semantics action appends the line's layout to the list, and
        // single() requires exactly one.
        line.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        val layout = layouts.single()
        val y = layout.size.height / 2f
        // Each pixel column is probed at mid-height. A column is kept only if its offset is below
        // the text length, because getOffsetForPosition returns the length for positions past the
        // text's end.
        val onWords = (0 until layout.size.width).filter { layout.getOffsetForPosition(Offset(it.toFloat(), y)) < layout.layoutInput.text.length }
        val x = pick(onWords)
        // The click uses the line node's local coordinates, the same space as the layout's x and
        // y.
        line.performTouchInput { click(Offset(x.toFloat(), y)) }
        // A null action only opens the menu, so the caller can inspect it.
        action?.let { rule.onNodeWithText(it).performClick() }
        // Adding the line's window left edge turns the local x into window space, where the menu
        // bounds are compared.
        return line.fetchSemanticsNode().positionInWindow.x + x
    }

    @Test
    @Config(qualifiers = "ar")
    fun readingTurnsPagesAndShowsAFailedLoad() {
        openReader()
        // Under the ar qualifier the page indicator uses Arabic-Indic digits: page 1 of 604.
        rule.onNodeWithText("١ / ٦٠٤").assertIsDisplayed()
        rule.onNodeWithText("▶").performClick()
        waitFor("ثانية", substring = true)
        rule.onNodeWithText("٢ / ٦٠٤").assertIsDisplayed()
        // The download test shows the stubs hold only pages 1, 2 and 50, so loading page 3 fails.
        rule.onNodeWithText("▶").performClick()
        // the retry button shows while loading too: the failed load replaces the loading text
        rule.waitUntil(10_000) { rule.onAllNodesWithText("جارٍ تجهيز الصفحة ٣...").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("إعادة المحاولة").assertIsDisplayed()
        // Going back from the failed page still lands on page 2.
        rule.onNodeWithText("◀").performClick()
        waitFor("ثانية", substring = true)
        rule.onNodeWithText("٢ / ٦٠٤").assertIsDisplayed()
    }

    @Test
    fun surahIndexSearchesAndJumps() {
        openReader()
        rule.onNodeWithText("الفهرس").performClick()
        // The index search field is the only node with a set-text action here. Entering a number
        // matches a surah by its index, so 114 shows one surah and hides the rest.
        rule.onNode(hasSetTextAction()).performTextReplacement("114")
        rule.onNodeWithText("سورة الناس").assertIsDisplayed()
        rule.onAllNodesWithText("سورة البقرة").assertCountEquals(0)
        // A fragment of the name filters by name instead.
        rule.onNode(hasSetTextAction()).performTextReplacement("عمران")
        rule.onAllNodesWithText("سورة الناس").assertCountEquals(0)
        // Choosing the surah jumps to the page it starts on, 50 in this data.
        rule.onNodeWithText("سورة آل عمران").performClick()
        waitFor("أول", substring = true)
        rule.onNodeWithText("٥٠ / ٦٠٤").assertIsDisplayed()
        // The page header names only the surahs on the shown page, so the first surah's name
        // disappears.
        rule.onAllNodesWithText("سورة الفاتحة").assertCountEquals(0)
        assertTrue(rule.onAllNodesWithText("سورة آل عمران").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun tafsirCardShowsTheSavedEntryOrSaysItIsMissing() {
        // Tafsir is read from filesDir/tafsir/tafsir.json, keyed by surah:ayah. Only 1:1 has an
        // entry, so the word in 1:2 tapped below gets the missing message.
        File(files, "tafsir").mkdirs()
        File(files, "tafsir/tafsir.json").writeText("""{"1:1": "نص تفسير للتجربة"}""")
        openReader()
        ayahMenu("بداية", "التفسير")
        rule.onNodeWithText("نص تفسير للتجربة").assertIsDisplayed()
        rule.onNodeWithText("سورة الفاتحة · الآية ١").assertIsDisplayed()
        // Closing the card lets the next tap reach the page.
        rule.onNodeWithText("إغلاق").performClick()
        ayahMenu("كلمات", "التفسير")
        rule.onNodeWithText("التفسير غير متاح لهذه الآية").assertIsDisplayed()
        // The translation tab has no saved data in this test, so it also reports a missing entry.
        rule.onNodeWithText("الترجمة").performClick()
        rule.onNodeWithText("الترجمة غير متاحة لهذه الآية").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "+ar")
    fun ayahMenuOpensOverTheTapRightToLeft() {
        openReader()
        // The taps land 20 px inside each end of the word span, so the menu has to shift in both
        // directions to stay over the tap.
        for (pick in listOf<(List<Int>) -> Int>({ it.first() + 20 }, { it.last() - 20 })) {
            val x = ayahMenu("بداية", null, pick)
            // The tafsir action's parent is taken as the menu card.
            val card = rule.onNodeWithText("التفسير").onParent().fetchSemanticsNode()
            assertTrue(x in card.boundsInWindow.left..card.boundsInWindow.right)
            // the pointer is the menu column's other child
            val column = card.layoutInfo.parentInfo!!
            // LayoutInfo exposes the parent but no public child list, so the column's children are
            // read through reflection on that getter.
            @Suppress("UNCHECKED_CAST")
            val children = column.javaClass.getMethod("getChildren\$ui_release").invoke(column) as List<LayoutInfo>
            val pointer = children.single { it !== card.layoutInfo }.coordinates.boundsInWindow()
            // The pointer's centre must lie within 4 dp of the tap x, with 4 dp converted to
            // pixels using the card's density.
            assertEquals(x, pointer.center.x, with(card.layoutInfo.density) { 4.dp.toPx() })
            // Tapping the line again dismisses the menu before the other pick runs.
            rule.onNodeWithText("بداية", substring = true).performClick()
            rule.onAllNodesWithText("التفسير").assertCountEquals(0)
        }
    }

    @Test
    fun bookmarkLabelFollowsTheSavedState() {
        openReader()
        // Each save or remove toggles the bookmark, so the menu label alternates. performClick
        // failing to find the expected label is what would fail the test.
        ayahMenu("بداية", "حفظ")
        ayahMenu("بداية", "إزالة الحفظ")
        ayahMenu("بداية", "حفظ")
        ayahMenu("بداية", "إزالة الحفظ")
    }

    /** Runs the main looper, where AyahAudio plays, until its state meets [done]. */
    private fun waitForAudio(done: (AyahAudio.State) -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done(AyahAudio.state.value) }

    @Test
    @Config(qualifiers = "ar")
    fun listenPlaysToThePageEndFromCachedRecitations() {
        // Every media source reports a 1000 ms duration and no preparation delay, so each ayah
        // ends after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        openReader()
        // Playback starts at 1:2, moves to 1:3 and then stops, because 1:3 is the stub page's last
        // ayah.
        ayahMenu("كلمات", "استماع")
        waitForAudio { it.currentKey == "1:2" }
        rule.onNodeWithText("بتتقرأ الآن • إيقاف").assertIsDisplayed()
        // Advancing the clock by the duration completes the current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        waitForAudio { it.currentKey == "1:3" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        waitForAudio { !it.playing }
        assertNull(AyahAudio.state.value.error)
        val cache = File(files, "audio/Husary_128kbps")
        // Only the ayahs played are cached, each named by a three-digit surah and ayah, so 1:2
        // becomes 001002.mp3.
        assertEquals(listOf("001002.mp3", "001003.mp3"), cache.list()!!.sorted())
        // a second run needs no server
        val base = System.getProperty("everyayah.base")
        // Port 9 on loopback gives no recitation server, so playing 1:3 has to come from the cache
        // written above.
        System.setProperty("everyayah.base", "http://127.0.0.1:9/")
        try {
            ayahMenu("سطر", "استماع")
            waitForAudio { it.currentKey == "1:3" }
        } finally {
            // Restoring the property keeps later tests on the stubs server.
            System.setProperty("everyayah.base", base)
        }
    }

    @Test
    fun aMissingRecitationShowsTheErrorBanner() {
        File(files, "qcf4/pages").mkdirs()
        // openReader waits for this file's word, so page 1 is read from this file. Its only word
        // is keyed to 9:99, which has no stub recitation.
        File(files, "qcf4/pages/001.json").writeText(
            """{"font": "QCF4_Hafs_01", "lines": [{"line": 1, "words": [{"char": "غائبة", "text": "غائبة", "verse_key": "9:99"}]}]}"""
        )
        openReader("غائبة")
        ayahMenu("غائبة", "استماع")
        // The error reaches AyahAudio's state before the banner text is checked.
        waitForAudio { it.error != null }
        waitFor("تعذّر تحميل تلاوة الآية، تأكد من الاتصال وجرّب تاني")
    }

    @Test
    fun copyAndShareTheAyah() {
        openReader()
        ayahMenu("بداية", "نسخ")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // Copy puts the ayah text first, then the surah and ayah reference in brackets on the next
        // line.
        assertEquals("بداية نص تجريبي\n[سورة الفاتحة · الآية ١]", clip.getItemAt(0).text)
        ayahMenu("بداية", "مشاركة")
        // Sharing starts a chooser. The real share intent is its EXTRA_INTENT, whose text wraps
        // the ayah in Quranic brackets and adds the reference below.
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("﴿بداية نص تجريبي﴾\nسورة الفاتحة · الآية ١", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun readerSettingsSaveTheReciter() {
        openReader()
        rule.onNodeWithText("الإعدادات").performClick()
        // Tapping a reciter in settings persists the choice, which is read back straight from
        // SettingsStore.
        rule.onNodeWithText("\u0645\u0634\u0627\u0631\u064a \u0627\u0644\u0639\u0641\u0627\u0633\u064a").performClick()
        assertEquals(AyahAudio.ALAFASY, SettingsStore(rule.activity).load().reciter)
    }

    @Test
    fun offlineDownloadSavesCountsAndDeletes() {
        openReader()
        // The dialog counts pages already in filesDir. Only page 1 is there, saved when the reader
        // showed it.
        rule.onNodeWithText("تحميل").performClick()
        rule.onNodeWithText("المحفوظ على الجهاز: ١ من ٦٠٤ صفحة").assertIsDisplayed()
        // This requests all 604 pages, but the stubs serve only three.
        val service = startDownload("1", "604")
        val app = rule.activity.application
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The service posts notification 41 with a progress maximum equal to the page count of the
        // range.
        assertEquals(604, notifications.getNotification(41).extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX))
        rule.waitUntil(30_000) { !Qcf4Downloader.state.value.running }
        shadowOf(Looper.getMainLooper()).idle()
        // When the run ends, the notification is removed and the service stops itself.
        assertNull(notifications.getNotification(41))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Only the pages the server had are saved.
        assertEquals(listOf("001.json", "002.json", "050.json"), File(files, "qcf4/pages").list()!!.sorted())
        rule.onNodeWithText("المصحف كامل").performClick()
        rule.onNodeWithText("المحفوظ على الجهاز: ٣ من ٦٠٤ صفحة").assertIsDisplayed()
        rule.onNodeWithText("حذف المحفوظ من الجهاز").performClick()
        // Deletion takes a second tap on the confirmation label.
        rule.onNodeWithText("اضغط تاني للتأكيد: هيتمسح المحفوظ من الجهاز").performClick()
        rule.onNodeWithText("المحفوظ على الجهاز: ٠ من ٦٠٤ صفحة").assertIsDisplayed()

        // an out-of-range request starts nothing
        val refused = startDownload("0", "0")
        assertTrue(shadowOf(refused).isStoppedBySelf)
        assertNull(notifications.getNotification(41))
        assertFalse(Qcf4Downloader.state.value.running)

        // a reversed range collapses to its first page
        Qcf4Downloader.start(app, 10, 3)
        assertEquals(listOf(10, 10, 1), Qcf4Downloader.state.value.run { listOf(from, to, total) })
        rule.waitUntil(10_000) { !Qcf4Downloader.state.value.running }

        // a cancelled run writes no more: cancel's message stands, and a run started right after
        // ends with its own count (the page server answers each request after 300 ms with a 404)
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.use { exchange -> Thread.sleep(300); exchange.sendResponseHeaders(404, -1) } }
            start()
        }
        System.setProperty("qcf4.base", "http://127.0.0.1:${slow.address.port}/")
        try {
            startDownload("100", "120")
            rule.onNodeWithText("إلغاء التحميل").performClick()
            // the page in flight comes back after the cancel
            Thread.sleep(1000)
            rule.onNodeWithText("تم إلغاء التحميل").assertIsDisplayed()
            // The second run is cancelled and a new one starts straight away, so a page from the
            // cancelled run could land during the new run.
            startDownload("100", "120")
            rule.onNodeWithText("إلغاء التحميل").performClick()
            startDownload("3", "6")
            rule.waitUntil(10_000) { !Qcf4Downloader.state.value.running }
            // done counts pages attempted, not saved. Pages 3..6 give 4 done, all 4 failed and 0
            // saved, the cancelled run adding nothing.
            assertEquals(listOf(3, 6, 4, 4), Qcf4Downloader.state.value.run { listOf(from, to, done, failed) })
            rule.onNodeWithText("تم حفظ ٠ صفحة، وتعذّر تحميل ٤").assertIsDisplayed()
        } finally {
            // pointAppHere resets qcf4.base, along with the other two properties, to the stubs
            // server.
            Stubs.server.pointAppHere()
            slow.stop(0)
        }
    }

    /** Fills the download dialog's range, starts it and runs the service it starts. */
    private fun startDownload(from: String, to: String): MushafDownloadService {
        // The dialog's two text fields are taken in order as the first and last page.
        rule.onAllNodes(hasSetTextAction()).apply { get(0).performTextReplacement(from); get(1).performTextReplacement(to) }
        rule.onNodeWithText("ابدأ التنزيل").performClick()
        val app = rule.activity.application
        // Robolectric only records the started service intent, so the service is built from it and
        // its start command run by hand.
        return Robolectric.buildService(MushafDownloadService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    @Test
    fun parserDownloaderAndSurahRules() {
        val page = Qcf4Parser.parse("""{"lines": [{"words": [{"text": "كلمة"}]}]}""", 7)
        assertEquals(7, page.number)
        assertEquals("QCF4_Hafs_01", page.fontName)
        val word = page.lines.single().words.single()
        assertEquals(listOf(0, "word", "QCF4_Hafs_01", ""), listOf(page.lines.single().number, word.type, word.font, word.ayahKey))
        // An HTML body, as an error page would send, is not taken as page JSON.
        assertFalse(Qcf4Parser.isJson("<html>not found</html>"))
        // surahAt returns the surah running on a page, using the table Surahs.pages loads. Page
        // 587 falls in surah 83, and page 49 is still surah 2 because surah 3 starts on page 50.
        assertEquals(83, Surahs.surahAt(587, Surahs.pages(rule.activity)))
        assertEquals(2, Surahs.surahAt(49, Surahs.pages(rule.activity)))
    }
}
