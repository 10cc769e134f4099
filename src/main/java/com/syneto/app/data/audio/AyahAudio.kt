/*
 * Plays a list of Quran ayahs one after another, downloading each recording over HTTP into a
 * per-reciter folder under filesDir the first time and reusing the file afterwards. play first
 * calls stop, then launches one coroutine that, for each ayah, fetches the file via ensureFile on
 * the IO dispatcher and suspends in playFile until the MediaPlayer completes or fails. Progress
 * and errors are published through the state flow, which returns to a default State when the run
 * ends or is stopped.
 */
package com.syneto.app.data.audio

import android.content.Context
import android.media.MediaPlayer
import com.syneto.app.data.quran.Ayah
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Per-ayah Quran audio player.
 *
 * Downloads each ayah once and caches it under filesDir/audio/<reciter>,
 * then plays the given list back-to-back.
 */
object AyahAudio {

    private const val BASE = "https://everyayah.com/data/"
    const val HUSARY = "Husary_128kbps"
    const val ALAFASY = "Alafasy_128kbps"

    /**
     * An error is set only when a run aborts, and in that case playing is false.
     */
    data class State(
        val playing: Boolean = false,
        val currentKey: String = "",
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later play calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    private var job: Job? = null

    /** Start playing the given ayahs in order. */
    fun play(context: Context, ayahs: List<Ayah>, reciter: String) {
        // Cancelling the earlier run first means only one loop drives the player and the state at
        // a time.
        stop()
        if (ayahs.isEmpty()) return
        // The application context is kept so the long-running coroutine does not hold on to an
        // activity.
        val app = context.applicationContext
        job = scope.launch {
            for (a in ayahs) {
                val file = ensureFile(app, reciter, a)
                // A failed download ends the whole run rather than skipping to the next ayah.
                if (file == null) {
                    _state.value = State(error = "تعذّر تحميل تلاوة الآية، تأكد من الاتصال وجرّب تاني")
                    return@launch
                }
                _state.value = State(playing = true, currentKey = a.key)
                if (!playFile(file)) {
                    _state.value = State(error = "تعذّر تشغيل التلاوة، جرّب تاني")
                    return@launch
                }
            }
            // Reached only after every ayah has finished playing, so the state returns to idle.
            _state.value = State()
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Release errors are ignored so stop always goes on to reset the fields and the state.
        runCatching { player?.release() }
        player = null
        _state.value = State()
    }

    private fun cacheDir(context: Context, reciter: String): File =
        File(context.filesDir, "audio/$reciter").apply { mkdirs() }

    /**
     * Surah and ayah are each zero-padded to three ASCII digits whatever the locale, so surah 2,
     * ayah 255 gives 002255.mp3, which is also the remote file name.
     */
    private fun fileName(a: Ayah): String =
        "%03d%03d.mp3".format(Locale.ROOT, a.surah, a.number)

    /** Returns the cached (or freshly downloaded) MP3 for the ayah, or null on failure. */
    private suspend fun ensureFile(context: Context, reciter: String, a: Ayah): File? =
        withContext(Dispatchers.IO) {
            val f = File(cacheDir(context, reciter), fileName(a))
            // A file of 2,000 bytes or less counts as broken and is downloaded again.
            if (f.exists() && f.length() > 2_000) return@withContext f
            // The setting everyayah.base (a system property) points at another server.
            val url = "${System.getProperty("everyayah.base") ?: BASE}$reciter/${fileName(a)}"
            val bytes = runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "rafiq-v2/1.0")
                }
                try {
                    val code = conn.responseCode
                    // A non-2xx response yields null, which the check below turns into a failure.
                    if (code !in 200..299) return@runCatching null
                    conn.inputStream.use { it.readBytes() }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            if (bytes == null || bytes.size < 2_000) return@withContext null
            // A failed write is ignored here; the existence and size check after it decides the
            // result.
            runCatching { f.writeBytes(bytes) }
            if (!f.exists() || f.length() <= 2_000) null else f
        }

    /** Plays one file; returns true on normal completion, false on error. */
    private suspend fun playFile(file: File): Boolean = suspendCancellableCoroutine { cont ->
        var finished = false
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setDataSource(file.absolutePath)
            mp.setOnCompletionListener {
                // finished stops the continuation from being resumed twice, since completion,
                // error, the catch and cancellation can each fire.
                if (!finished) { finished = true; cont.resume(true) }
                it.release()
                if (player === it) player = null
            }
            mp.setOnErrorListener { it, _, _ ->
                if (!finished) { finished = true; cont.resume(false) }
                it.release()
                if (player === it) player = null
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // prepare is synchronous, so a bad or unreadable file throws into the catch below.
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            if (!finished) { finished = true; cont.resume(false) }
            runCatching { mp.release() }
            if (player === mp) player = null
        }
        // When the coroutine is cancelled, for example by stop, the player is released here, and
        // finished keeps a late listener from resuming.
        cont.invokeOnCancellation {
            finished = true
            runCatching { mp.release() }
            if (player === mp) player = null
        }
    }
}
