/*
 * Shows a full-screen dialog for saving mushaf pages to the device. It is driven by the shared
 * download state that Qcf4Downloader exposes as a flow. While that state reports a running job,
 * the dialog shows only progress and a cancel button. Otherwise it shows two page-number fields, a
 * start button that hands the chosen range to MushafDownloadService, a shortcut that resets the
 * range, and a delete link that needs two taps. Page numbers are held as strings of Western
 * digits, and PageField shows them in Arabic-Indic digits and converts typed input back.
 */
package com.syneto.app.ui.quran

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneto.app.data.quran.MushafDownloadService
import com.syneto.app.data.quran.Qcf4Downloader

/**
 * نافذة تنزيل صفحات المصحف (من 1 إلى 604) مع إمكانية ضبط رقم من وإلى
 * يدويًا، وحذف الصفحات المحفوظة من الجهاز.
 */
@Composable
fun MushafDownloadDialog(
    currentPage: Int,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Collecting here recomposes the dialog whenever the downloader publishes a new state, so the
    // branch below switches between the form and the progress view without any local flag.
    val state by Qcf4Downloader.state.collectAsState()

    val gold = Color(0xFFC79A34)
    val ink = Color(0xFFF4EFE2)
    val muted = Color(0xFFB9C4D2)

    // Both bounds are kept as raw text, so a field can be empty while the user types; they become
    // numbers only when the start button is pressed.
    var from by remember { mutableStateOf("1") }
    var to by remember { mutableStateOf("604") }
    // This is read when the dialog is first composed and again whenever a download starts or ends;
    // otherwise it changes only through the explicit reassignments further down.
    var saved by remember(state.running) { mutableStateOf(Qcf4Downloader.savedCount(context)) }
    // This arms the delete link: the first tap sets it, and the second tap performs the deletion
    // and clears it again.
    var confirmDelete by remember { mutableStateOf(false) }

    // A translucent black layer dims everything behind the card, which is centred at 90% of the
    // available width.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.65f)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            color = Color(0xFF10253C),
            shape = RoundedCornerShape(22.dp),
            border = BorderStroke(1.dp, gold),
            modifier = Modifier.fillMaxWidth(0.9f),
        ) {
            Column(Modifier.padding(18.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("تحميل المصحف", modifier = Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "إغلاق",
                        color = gold,
                        style = MaterialTheme.typography.labelMedium,
                        modifier =
                            Modifier
                                .clickable { onDismiss() }
                                .padding(6.dp),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "المحفوظ على الجهاز: ${arabicDigits(saved)} من ٦٠٤ صفحة",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))

                // The from, to, done and total values come from the downloader's state, not from
                // the fields in this dialog, so this text always describes the job the downloader
                // reports.
                if (state.running) {
                    Text(
                        "بينزل من صفحة ${arabicDigits(state.from)} إلى ${arabicDigits(state.to)} — ${arabicDigits(state.done)} من ${arabicDigits(state.total)}",
                        color = ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = gold,
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { Qcf4Downloader.cancel() },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3A1F24)),
                    ) { Text("إلغاء التحميل", color = ink) }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Each field writes straight back into from or to; PageField has already
                        // reduced the text to at most three Western digits.
                        PageField("من صفحة", from, { from = it }, Modifier.weight(1f))
                        PageField("إلى صفحة", to, { to = it }, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(6.dp))
                    // Tapping the current-page hint copies that page into the start field only;
                    // the end field keeps its value.
                    Text(
                        "الصفحة اللي أنت فيها: ${arabicDigits(currentPage)}",
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.clickable { from = currentPage.toString() },
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // An empty field falls back to 1 for the start or 604 for the end, and any
                        // other text is passed as its number. For example, "12" and "" start pages
                        // 12 to 604. Because the fields hold at most three digits, the values
                        // passed range from 0 to 999.
                        Button(
                            onClick = {
                                MushafDownloadService.start(
                                    context,
                                    from.toIntOrNull() ?: 1,
                                    to.toIntOrNull() ?: 604,
                                )
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = gold),
                        ) { Text("ابدأ التنزيل") }
                        Spacer(Modifier.width(10.dp))
                        // This only resets the range to the whole mushaf and refreshes the saved
                        // count; it does not start a download.
                        TextButton(onClick = { from = "1"; to = "604"; saved = Qcf4Downloader.savedCount(context) }) {
                            Text("المصحف كامل", color = gold)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (confirmDelete) "اضغط تاني للتأكيد: هيتمسح المحفوظ من الجهاز" else "حذف المحفوظ من الجهاز",
                        color = if (confirmDelete) Color(0xFFFF8A80) else muted,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable {
                            // On the second tap, pages 1 to 604 are deleted, and the count is read
                            // again so the header reflects the deletion before the link is
                            // disarmed.
                            if (confirmDelete) {
                                Qcf4Downloader.delete(context, 1, 604)
                                saved = Qcf4Downloader.savedCount(context)
                                confirmDelete = false
                            } else {
                                confirmDelete = true
                            }
                        },
                    )
                }
                // A message carried by the downloader's state is shown below whichever branch is
                // active, so it appears during a job and outside one.
                state.message?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = gold, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Number input that stores Western digits in the caller's state but displays Arabic-Indic digits.
 * The caller owns the value and receives every edit through onChange.
 */
@Composable
private fun PageField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ink = Color(0xFFF4EFE2)
    val muted = Color(0xFFB9C4D2)
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Text(label, color = muted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(4.dp))
        Surface(
            color = Color(0xFF18324E),
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Box(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                // The dash placeholder sits in the same box as the text field and is drawn before
                // it, so it shows beneath the field only while the stored value is empty.
                if (value.isEmpty()) {
                    Text("—", style = TextStyle(color = muted, fontSize = 14.sp))
                }
                BasicTextField(
                    // الأرقام الغربية تُعرض بالأرقام العربية الهندية
                    value = value.map { if (it in '0'..'9') it + 1584 else it }.joinToString(""),
                    // تُحوَّل الأرقام العربية الهندية للغربية ويُبقى على أول 3 أرقام فقط
                    onValueChange = { text ->
                        onChange(
                            text.map { if (it in '\u0660'..'\u0669') it - 1584 else it }
                                .filter { it in '0'..'9' }
                                .take(3)
                                .joinToString(""),
                        )
                    },
                    singleLine = true,
                    textStyle = TextStyle(color = ink, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
