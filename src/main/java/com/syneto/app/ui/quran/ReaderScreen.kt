/*
 * Shows the Mushaf as a horizontal pager of 604 pages, with floating controls, an ayah menu and
 * several dialogs drawn over it. Each pager page starts from the repository's cached data, runs
 * loadPage, and shows either the rendered page or a placeholder with a retry button. All overlay
 * state is remembered at the top of ReaderScreen. Each overlay appears only while its state is set
 * and clears that state when dismissed. AyahAudio.state drives the highlighted ayah and the
 * banners at the top of the screen. The play action reads the current page from pageData, which is
 * filled through loadPage.
 */
package com.syneto.app.ui.quran

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syneto.app.data.SettingsStore
import com.syneto.app.data.audio.AyahAudio
import com.syneto.app.data.quran.Ayah
import com.syneto.app.data.quran.BookmarkStore
import com.syneto.app.data.quran.Qcf4Page
import com.syneto.app.data.quran.Qcf4Repository
import com.syneto.app.data.quran.Surahs
import com.syneto.app.data.quran.TafsirRepository
import com.syneto.app.data.quran.label
import com.syneto.app.data.quran.surahName
import kotlinx.coroutines.launch

/**
 * Takes an optional repository. When it is null, a Qcf4Repository built on the application context
 * is used instead.
 */
@Composable
fun ReaderScreen(repository: Qcf4Repository? = null) {
    val context = LocalContext.current
    // remember has no keys here, so the repository chosen on the first composition is kept for the
    // screen's lifetime, even if a different argument is passed later.
    val repo = remember { repository ?: Qcf4Repository(context.applicationContext) }
    val bookmarks = remember { BookmarkStore(context.applicationContext) }
    // The same starts value is given to Surahs.surahAt to name the surah on a page and to the
    // index overlay as surahStarts.
    val starts = remember { Surahs.pages(context.applicationContext) }
    val tafsirRepository = remember { TafsirRepository(context.applicationContext) }
    // Pager indices are zero-based and page numbers are one-based. That is why 1 is added when
    // reading a page and 1 is subtracted when jumping to a picked surah.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { 604 })
    val scope = rememberCoroutineScope()
    // This is a single error value shared by every pager page, and any page's load can set it
    // through the setError callback. The placeholder on whichever page is visible shows it instead
    // of the loading text.
    var error by remember { mutableStateOf<String?>(null) }
    // This is a key of every page's produceState. Raising it with the retry button restarts the
    // load of each composed page.
    var attempt by remember { mutableStateOf(0) }
    // A non-null value shows the ayah menu. Its key also takes priority over the audio highlight.
    val menuState = remember { mutableStateOf<AyahMenuTarget?>(null) }
    var menu by menuState
    var showSurahIndex by remember { mutableStateOf(false) }
    var showDownload by remember { mutableStateOf(false) }
    // The values are, in order, the ayah label, the tafsir text and the translation text, as
    // consumed by AyahTafsirCard.
    var tafsir by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    val settings = remember { SettingsStore(context.applicationContext) }
    // Keyed by one-based page number. loadPage receives this map, and the play action looks up the
    // current page in it.
    val pageData = remember { mutableStateMapOf<Int, Qcf4Page>() }
    val audio by AyahAudio.state.collectAsState()
    // bumped to re-read bookmark state after a toggle
    var bookmarkVersion by remember { mutableStateOf(0) }

    // This is the settled one-based page, so pager index 0 gives page 1. It feeds the counter, the
    // surah chip, the download dialog and the play lookup.
    val page = pagerState.currentPage + 1
    val currentSurah = Surahs.surahAt(page, starts)

    Box(Modifier.fillMaxSize().background(Color(0xFF0B1E33)), contentAlignment = Alignment.TopStart) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { idx ->
            val pageNum = idx + 1
            // Starting from the cached page lets pages that are already available render on the
            // first frame, without flashing the placeholder.
            val cached = repo.cachedPage(pageNum)
            // The producer is relaunched whenever pageNum or attempt changes, so a retry starts
            // again from the cached value.
            val data by produceState<Qcf4Page?>(
                initialValue = cached,
                key1 = pageNum,
                key2 = attempt,
            ) {
                loadPage(repo, pageNum, setError = { error = it }, pageData)
            }
            // The delegated state is copied into a local so that the null check smart-casts it.
            val loadedPage = data
            if (loadedPage != null) {
                // The title uses this pager page's own number rather than the settled page. During
                // a swipe, each page therefore shows its own surah.
                val title = "سورة ${surahName(Surahs.surahAt(pageNum, starts))}"
                // The open menu's ayah wins the highlight. Otherwise the playing ayah is
                // highlighted, and an empty currentKey counts as nothing playing, which gives
                // null.
                val playingKey = menu?.key ?: audio.currentKey.takeIf { it.isNotEmpty() }
                // A tap on an ayah opens the menu at the tap offset. The menu's label is built
                // from the key and text, with numbers written in Arabic digits.
                Qcf4PageView(
                    page = loadedPage,
                    fontFile = { repo.fontFile(it) },
                    flag = true,
                    rightLabel = title,
                    leftLabel = "",
                    highlightAyahKey = playingKey,
                    onAyahTap = { key, text, offset ->
                        val ayah = Ayah(key, text)
                        menu = AyahMenuTarget(key, text, offset, ayah.label(::arabicDigits))
                    },
                )
            } else {
                // The placeholder shows the shared error if one is set. Otherwise it shows a
                // loading message with the page number in Arabic digits.
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(48.dp))
                    Text(
                        text = error ?: "جارٍ تجهيز الصفحة ${arabicDigits(pageNum)}...",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The button only bumps attempt; the relaunched producers do the actual
                    // reload.
                    Button(onClick = { attempt++ }) { Text("إعادة المحاولة") }
                }
            }
        }

        // Bottom: surah chip (opens index), download + prev/next controls
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top row holds three chips: the surah name with the index link, download, and
            // settings. Each one only sets the flag that shows its overlay.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(24.dp))
                        .clickable { showSurahIndex = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name comes from the settled page, so it changes only after a swipe
                    // finishes.
                    Text("سورة ${surahName(currentSurah)}", color = Color.White, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.width(10.dp))
                    Text("الفهرس", color = Color(0xFFC79A34), style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.width(6.dp))
                Row(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(24.dp))
                        .clickable { showDownload = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text("تحميل", color = Color(0xFFC79A34), style = MaterialTheme.typography.labelMedium) }
                Spacer(Modifier.width(6.dp))
                Row(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(24.dp))
                        .clickable { showSettings = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text("الإعدادات", color = Color(0xFFC79A34), style = MaterialTheme.typography.labelMedium) }
            }
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(24.dp)).padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Scrolling suspends, so it runs in the composition's scope. Both arrows step one
                // index away from the settled page.
                TextButton(onClick = { scope.launch { ReaderScreenScrollPrevious(pagerState).scroll() } }) { Text("◀") }
                // The current page is shown in Arabic digits over a fixed total that matches the
                // pager's page count.
                Text("${arabicDigits(page)} / ٦٠٤", color = Color.White, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { scope.launch { ReaderScreenScrollNext(pagerState).scroll() } }) { Text("▶") }
            }
        }

        // Ayah menu overlay (anchored at the tap position)
        menu?.let { target ->
            // recomputed when this ayah changes OR when a bookmark is toggled
            val bookmarked = remember(target.key, bookmarkVersion) { bookmarks.isBookmarked(target.key) }
            // Every action ends by setting menu to null, so the menu closes after any choice. For
            // tafsir, the key is split at ':' and then at '-'. For example, "2:255" gives surah 2
            // and ayah 255, "2:1-5" gives ayah 1, and an unparsable part becomes 0.
            AyahMenuOverlay(
                target = target,
                bookmarked = bookmarked,
                onDismiss = { menu = null },
                onTafsir = {
                    val s = target.key.substringBefore(':').toIntOrNull() ?: 0
                    val a = target.key.substringAfter(':').substringBefore('-').toIntOrNull() ?: 0
                    tafsir = Triple(target.label, tafsirRepository.tafsir(s, a), tafsirRepository.translation(s, a))
                    menu = null
                },
                onListen = ListenFromAyahAction(pageData, page, context, settings, target, menuState),
                onBookmark = {
                    bookmarks.toggle(target.key)
                    bookmarkVersion++      // recompute the bookmarked state
                    menu = null
                },
                onCopy = {
                    val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("آية", "${target.text}\n[${target.label}]"))
                    menu = null
                },
                onShare = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // Copy and share format the text differently. Share wraps the ayah in
                        // ornate brackets with the label on the next line, while copy puts the
                        // label in square brackets after the text.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "﴿${target.text}﴾\n${target.label}")
                    }
                    context.startActivity(Intent.createChooser(send, "مشاركة الآية"))
                    menu = null
                },
            )
        }

        // "Now reading" pill (tap to stop)
        if (audio.playing) {
            // The pill shows only while audio.playing is true, and tapping it calls
            // AyahAudio.stop().
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                    .clickable { AyahAudio.stop() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("بتتقرأ الآن • إيقاف", color = Color(0xFFC79A34), style = MaterialTheme.typography.labelMedium)
            }
        }
        // Audio error banner — tap to stop
        audio.error?.let { err ->
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp)
                    .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(20.dp))
                    .clickable { AyahAudio.stop() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // The error banner sits at the same top-centre spot as the pill. Because it is
                // drawn later in the Box, it covers the pill when both show.
                Text(err, color = Color(0xFFFF8A80), style = MaterialTheme.typography.labelMedium)
            }
        }

        // Settings sheet
        if (showSettings) ReaderSettingsDialog(onDismiss = { showSettings = false })

        // Tafsir card
        tafsir?.let { (label, tafsirText, translationText) ->
            AyahTafsirCard(label, tafsirText, translationText, onDismiss = { tafsir = null })
        }

        // The download dialog receives the settled one-based page.
        if (showDownload) {
            MushafDownloadDialog(currentPage = page, onDismiss = { showDownload = false })
        }

        // This is drawn last, so it sits above every other overlay. Picking a surah closes both
        // the index and the ayah menu, then jumps without animation. For example, a start page of
        // 2 scrolls to index 1.
        if (showSurahIndex) {
            SurahIndexOverlay(
                starts = starts,
                currentSurah = currentSurah,
                onJump = { startPage ->
                    showSurahIndex = false
                    menu = null
                    scope.launch { ReaderScreenScrollToPage(pagerState, startPage).scroll() }
                },
                onDismiss = { showSurahIndex = false },
            )
        }
    }
}
