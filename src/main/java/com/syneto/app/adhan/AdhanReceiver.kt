/*
 * Handles a fired prayer alarm by notifying for the named prayer, then re-arming the upcoming
 * alarms.
 */
package com.syneto.app.adhan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syneto.app.prayer.Prayer

class AdhanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields an empty key; rescheduling below runs even when no prayer
        // matches.
        val key = intent.getStringExtra(AdhanScheduler.EXTRA_PRAYER) ?: ""
        Prayer.byKey(key)?.let { AdhanScheduler.notifyPrayer(context, it) }
        // Re-arm the upcoming alarms so they keep happening
        AdhanScheduler.reschedule(context)
    }
}
