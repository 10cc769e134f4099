/*
 * Renders a floating app-update banner from the state that UpdateManager publishes. UpdateBanner
 * collects that state, starts a non-forced check when it first composes, and wraps each manager
 * action in a remembered lambda. UpdateBannerContent is stateless: it picks a layout from the
 * current UpdateState variant and reports button taps only through those lambdas. Download and
 * retry run in a coroutine scope tied to the banner's composition, while install, settings and
 * dismiss call the manager directly from the click.
 */
package com.syneto.app.ui.update

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syneto.app.data.update.UpdateInfo
import com.syneto.app.data.update.UpdateManager
import com.syneto.app.data.update.UpdateState
import com.syneto.app.ui.quran.arabicDigits
import java.io.File
import kotlinx.coroutines.launch

/**
 * Floating, non-blocking update banner. Self-checks [UpdateManager] on first composition,
 * then renders nothing while the state is idle, up to date or checking.
 */
@Composable
fun UpdateBanner(manager: UpdateManager, modifier: Modifier = Modifier) {
    // collectAsState recomposes the banner on every emission, so each read of state sees the
    // latest variant.
    val state by manager.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on manager, so check(false) runs once per manager instance rather than on every
    // recomposition, and the effect is cancelled if the banner leaves composition.
    LaunchedEffect(manager) { manager.check(false) }
    // Remembering these lambdas with their keys keeps their identity stable across recompositions.
    // The download coroutine uses rememberCoroutineScope, so it is cancelled when the banner
    // leaves composition.
    val onDownload = remember<(UpdateInfo) -> Unit>(scope, manager) { { info -> scope.launch { manager.download(info) } } }
    // Install, the settings screen and dismiss are plain synchronous calls made on the click, with
    // no coroutine.
    val onInstall = remember<(File) -> Unit>(manager) { { file -> manager.install(file) } }
    val onOpenSettings = remember<() -> Unit>(manager) { { manager.openInstallPermissionSettings() } }
    // Retry launches check(true), while the first-composition check passes false.
    val onRetry = remember<() -> Unit>(scope, manager) { { scope.launch { manager.check(true) } } }
    val onDismiss = remember<() -> Unit>(manager) { { manager.dismiss() } }
    UpdateBannerContent(
        state = state,
        onDownload = onDownload,
        onInstall = onInstall,
        onOpenSettings = onOpenSettings,
        onRetry = onRetry,
        onDismiss = onDismiss,
        modifier = modifier,
    )
}

/**
 * Stateless rendering of one UpdateState, so it can be driven by any state value and any set of
 * callbacks.
 */
@Composable
fun UpdateBannerContent(
    state: UpdateState,
    onDownload: (UpdateInfo) -> Unit,
    onInstall: (File) -> Unit,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val gold = Color(0xFFC79A34)
    val ink = Color(0xFFF4EFE2)
    // Early return: Idle, UpToDate and Checking emit nothing, so the banner takes no space in
    // those states. Every other variant falls through to the bordered Surface.
    when (state) {
        is UpdateState.Idle, is UpdateState.UpToDate, is UpdateState.Checking -> return
        else -> Unit
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF10253C),
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, gold),
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // The early return above means Idle, UpToDate and Checking never reach this when. The
            // final else covers any remaining variant and leaves the Surface with an empty Column.
            when (state) {
                is UpdateState.Available -> {
                    Text(
                        "في نسخة جديدة ${state.info.versionName}",
                        color = ink,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // The changelog line appears only when it has non-whitespace text, so an empty
                    // or blank changelog adds no gap.
                    if (state.info.changelog.isNotBlank()) {
                        Text(
                            state.info.changelog,
                            color = ink.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The click passes the UpdateInfo held by this Available state to
                        // onDownload.
                        Button(
                            onClick = { onDownload(state.info) },
                            colors = ButtonDefaults.buttonColors(containerColor = gold),
                        ) { Text("تنزيل التحديث", color = Color(0xFF13290E)) }
                        Spacer(Modifier.width(8.dp))
                        TextButton(onClick = onDismiss) { Text("لاحقاً", color = ink) }
                    }
                }
                is UpdateState.Downloading -> {
                    // progress is scaled by 100 and truncated, then converted by arabicDigits. For
                    // example, 0.457 becomes 45.7, which toInt turns into 45.
                    Text(
                        "بينزل التحديث ${arabicDigits((state.progress * 100).toInt())}٪",
                        color = ink,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The lambda form of progress reads state.progress when the bar is drawn, and
                    // a new Downloading state recomposes it.
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = gold,
                    )
                }
                is UpdateState.Ready -> {
                    Text(
                        "التحديث جاهز ومتحقق منه",
                        color = ink,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Spacer(Modifier.height(6.dp))
                    // Install receives the File carried by the Ready state, so it acts on the file
                    // that state refers to.
                    Button(
                        onClick = { onInstall(state.file) },
                        colors = ButtonDefaults.buttonColors(containerColor = gold),
                    ) { Text("تثبيت", color = Color(0xFF13290E)) }
                }
                is UpdateState.NeedsInstallPermission -> {
                    Text(
                        "اسمح لرفيق المسلم بتثبيت التحديث",
                        color = ink,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Spacer(Modifier.height(6.dp))
                    Button(
                        onClick = onOpenSettings,
                        colors = ButtonDefaults.buttonColors(containerColor = gold),
                    ) { Text("فتح الإعدادات", color = Color(0xFF13290E)) }
                }
                is UpdateState.Failed -> {
                    // The failure message is shown as given, in a red tone instead of ink, and
                    // sits above the retry and dismiss actions.
                    Text(
                        state.message,
                        color = Color(0xFFFF8A80),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(6.dp))
                    Row {
                        Button(
                            onClick = onRetry,
                            colors = ButtonDefaults.buttonColors(containerColor = gold),
                        ) { Text("إعادة المحاولة", color = Color(0xFF13290E)) }
                        Spacer(Modifier.width(8.dp))
                        TextButton(onClick = onDismiss) { Text("لاحقاً", color = ink) }
                    }
                }
                else -> Unit
            }
        }
    }
}
