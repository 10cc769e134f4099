/*
 * Runs a page-range download as a foreground service, so it continues outside the screen's
 * lifecycle. onStartCommand validates the range from the intent extras, posts an initial
 * notification and hands the range to Qcf4Downloader. It then collects that downloader's state
 * flow. While the state reports running, the notification is reposted with done/total progress;
 * once it stops, the service removes the notification and stops itself. onDestroy cancels the
 * collector and the main-thread scope.
 */
package com.syneto.app.data.quran

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.syneto.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * يُنزّل صفحات المصحف بمعزل عن دورة حياة الشاشة: يبدأ التحميل كخدمة أمامية (بإشعار تقدّم)،
 * فيستمر حتى لو خرج المستخدم من التطبيق أو أُغلقت الشاشة — ثم يُوقف نفسه فور انتهاء
 * التحميل.
 */
class MushafDownloadService : Service() {

    /**
     * Main-thread scope owned by the service; it is cancelled in onDestroy so no collector
     * outlives the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watch: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val from = intent?.getIntExtra(EXTRA_FROM, 0) ?: 0
        val to = intent?.getIntExtra(EXTRA_TO, 0) ?: 0
        // Missing extras default to 0, so an intent without a range fails this check, and the
        // service stops without going foreground.
        if (from <= 0 || to < from) {
            stopSelf(); return START_NOT_STICKY
        }
        ensureChannel()
        // Called before any work starts, since a service started with startForegroundService must
        // enter the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification("تحميل صفحات المصحف", 0, 0))

        Qcf4Downloader.start(applicationContext, from, to)

        // A repeated start command replaces the previous collector, so only one updates the
        // notification.
        watch?.cancel()
        watch = scope.launch {
            // collectLatest cancels handling of an older state when a newer one arrives.
            Qcf4Downloader.state.collectLatest { s ->
                if (s.running) {
                    val nm = getSystemService(NotificationManager::class.java)
                    nm?.notify(NOTIFICATION_ID, buildNotification(
                        "تحميل صفحات المصحف ${s.done}/${s.total}", s.done, s.total))
                } else {
                    // انتهى التحميل (أو توقف) — أزل الإشعار وأوقف الخدمة.
                    @Suppress("DEPRECATION")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        // لا يُعاد تشغيل الخدمة إن قُتلت العملية.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        watch?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID, "تحميل صفحات المصحف",
                NotificationManager.IMPORTANCE_LOW // صامت ومرئي بلا إزعاج صوتي
            ).apply {
                setSound(null, null)
                description = "تقدّم تنزيل صفحات المصحف للعمل بدون إنترنت"
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(text: String, done: Int, total: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(text)
            .setOnlyAlertOnce(true)       // لا تُصدر صوتاً مع كل تحديث تقدّم
            .setOngoing(true)             // غير قابل للسحب أثناء التحميل
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(if (total > 0) total else 0, done, total == 0)
            .build()

    companion object {
        private const val CHANNEL_ID = "mushaf_download"
        private const val NOTIFICATION_ID = 41
        const val EXTRA_FROM = "from"
        const val EXTRA_TO = "to"

        fun start(context: Context, from: Int, to: Int) {
            val intent = Intent(context, MushafDownloadService::class.java)
                .putExtra(EXTRA_FROM, from)
                .putExtra(EXTRA_TO, to)
            // The service itself calls startForeground in onStartCommand, as this API requires.
            context.startForegroundService(intent)
        }
    }
}
