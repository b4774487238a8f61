package com.solvitec.visitormanagement.backgroundService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the PendingIntent that MainActivity builds in scheduleAlarm and cancels in
 * cancelAlarm. No alarm is ever set with it, and it does nothing when it receives a broadcast.
 */
class MyBroadCastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }
}
