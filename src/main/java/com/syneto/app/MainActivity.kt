/*
 * Entry activity: each time it is created, it refreshes adhan scheduling and the notification
 * channel through AdhanScheduler, then hands the screen to the Compose AppRoot wrapped in
 * RafiqTheme.
 */
package com.syneto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.syneto.app.adhan.AdhanScheduler

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // إعادة جدولة الأذان عند فتح التطبيق + ضمان قناة الإشعارات
        AdhanScheduler.reschedule(this)
        AdhanScheduler.ensureChannel(this)
        setContent {
            RafiqTheme {
                AppRoot()
            }
        }
    }
}
