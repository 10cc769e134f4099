/*
 * Models each step of the update flow as one sealed state, so callers can match every case
 * exhaustively with when.
 */
package com.syneto.app.data.update

import java.io.File

/** Status alur pembaruan aplikasi. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpdateInfo) : UpdateState
    /**
     * Downloading pairs the feed info with progress and a byte count.
     */
    data class Downloading(val info: UpdateInfo, val progress: Float, val bytes: Long) : UpdateState
    data class Ready(val info: UpdateInfo, val file: File) : UpdateState
    /**
     * Carries the same info and file as Ready.
     */
    data class NeedsInstallPermission(val info: UpdateInfo, val file: File) : UpdateState
    data class Failed(val message: String) : UpdateState
}
