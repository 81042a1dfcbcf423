/*
 * Only a dismiss event does anything here. It cancels the notification whose tag is the call
 * record id as text and whose id is the alarm icon's resource id. Every other event is ignored.
 */
package com.dw.ht.alarms

import android.app.NotificationManager
import android.content.Context
import com.benshikj.ht.R
import unnamed.AlarmDismissEvent

/** The alarms of incoming calls: a call's alarm notification is tagged with its record id. */
object AlarmService {
    fun dispatch(ctx: Context, event: Any) {
        if (event is AlarmDismissEvent) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(event.contact.id.toString(), R.drawable.ic_stat_alarm)
        }
    }
}
