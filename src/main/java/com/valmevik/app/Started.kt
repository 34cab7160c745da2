/*
 * Brings the phone service back after a reboot or an update to the app.
 */
package com.valmevik.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// After the phone boots or the app is updated, wakes the phone service again if it is wanted.
class Started : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is ignored, and the service is woken only when Keep.wanted is set.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        note("started: ${intent.action}")
        if (Keep.wanted) PhoneService.wake()
    }
}
