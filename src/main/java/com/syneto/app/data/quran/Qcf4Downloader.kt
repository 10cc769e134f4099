/*
 * Saves a range of pages for offline use on a background IO scope and reports progress through one
 * StateFlow. start clamps the range, resets the state, then walks the pages in order and counts
 * each ensurePage success or failure. cancel, delete and clearMessage only overwrite the running
 * flag or the message. All calls share one repository, built on first use.
 */
package com.syneto.app.data.quran

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Qcf4Downloader {

  data class State(
    val running: Boolean = false,
    val from: Int = 0,
    val to: Int = 0,
    val done: Int = 0,
    val total: Int = 0,
    val failed: Int = 0,
    val message: String? = null,
  ) {
    /**
     * A zero total gives 0 instead of dividing by zero; for example, 3 done of 12 gives 0.25.
     */
    val progress: Float get() = if (total <= 0) 0f else done.toFloat() / total
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Holds the running download so that cancel can stop it.
   */
  private var job: Job? = null
  /**
   * Built from the application context on first use, then reused.
   */
  private var repository: Qcf4Repository? = null

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state

  private fun repo(context: Context): Qcf4Repository =
    repository ?: Qcf4Repository(context.applicationContext).also { repository = it }

  /**
   * Checks every page from 1 to 604; any exception returns 0 rather than a partial count.
   */
  fun savedCount(context: Context): Int = runCatching {
    repo(context).let { r -> (1..604).count { r.isSavedOffline(it) } }
  }.getOrDefault(0)

  fun start(context: Context, from: Int, to: Int) {
    // A second start while a download runs is ignored, not queued.
    if (_state.value.running) return

    val safeFrom = from.coerceIn(1, 604)
    // The lower bound is safeFrom, so a reversed range collapses to one page; for example, from 10
    // to 3 gives 10..10.
    val safeTo = to.coerceIn(safeFrom, 604)
    val r = repo(context)

    _state.value = State(
      running = true,
      from = safeFrom,
      to = safeTo,
      done = 0,
      total = safeTo - safeFrom + 1,
      failed = 0,
    )

    job = scope.launch {
      var done = 0
      var failed = 0
      for (page in safeFrom..safeTo) {
        // Both a thrown exception and a null result count as a failure; a cancelled run stops
        // here and writes no more state.
        val loaded = runCatching { r.ensurePage(page) }.getOrNull()
        ensureActive()
        // The published done value counts every page attempted, failures included, so progress
        // reaches 1 even when some pages fail.
        if (loaded == null) failed++ else done++
        _state.value = _state.value.copy(done = done + failed, failed = failed)
      }

      _state.value = _state.value.copy(
        running = false,
        message = if (failed == 0) "تم حفظ ${ar(done)} صفحة على الجهاز"
        else "تم حفظ ${ar(done)} صفحة، وتعذّر تحميل ${ar(failed)}",
      )
    }
  }

  fun cancel() {
    job?.cancel()
    job = null
    // Progress counters are left as they were; only the flag and the message change.
    _state.value = _state.value.copy(running = false, message = "تم إلغاء التحميل")
  }

  fun delete(context: Context, from: Int, to: Int) {
    val r = repo(context)
    val safeFrom = from.coerceIn(1, 604)
    val safeTo = to.coerceIn(safeFrom, 604)
    // Pages in the range are deleted whether or not they were saved.
    for (page in safeFrom..safeTo) r.deleteSavedPage(page)
    _state.value = _state.value.copy(
      message = "تم حذف صفحات ${ar(safeFrom)} إلى ${ar(safeTo)} من الجهاز",
    )
  }

  fun clearMessage() {
    _state.value = _state.value.copy(message = null)
  }

  // Converts the number's Western digits to Arabic-Indic digits.
  private fun ar(value: Int): String =
    value.toString()
      .map { char -> if (char in '0'..'9') ('٠'.code + (char.code - '0'.code)).toChar() else char }
      .joinToString("")
}
