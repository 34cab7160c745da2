/*
 * Creates the notification channels and builds the notifications for a ringing call, the ongoing
 * call, standing by and news, with post and gone to show and remove them. The channel ids used by
 * the builders, "ringing", "call", "ready" and "news", must match those in channels, and channels
 * has to run first, since a notification on a missing channel is not shown. Each constant below is
 * a notification id, so posting again under one replaces the notice there.
 */
package com.valmevik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

object Ringer {

    const val RINGING = 1 // a call coming in
    const val CALL = 2    // the call in our hand
    const val READY = 3   // standing by for calls
    const val NEWS = 4    // missed calls, notes to finish

    /**
     * Once a channel exists, Android keeps its sound, vibration and importance, so changing them
     * here does not affect phones that already have the channel.
     */
    fun channels(c: Context) {
        val n = c.getSystemService(NotificationManager::class.java)
        // Calls coming in ring with the ringtone, played as a ringtone.
        val ring = NotificationChannel("ringing", "Calls coming in", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
            // That is no delay, then 800 ms on and 600 ms off three times, for 4200 ms in all.
            vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800, 600)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC }

        val onCall = NotificationChannel("call", "The call you\u2019re on", NotificationManager.IMPORTANCE_LOW).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC }
        n.createNotificationChannels(listOf(ring, onCall,
            NotificationChannel("ready", "Ready for calls", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false) },
            NotificationChannel("news", "Missed calls, and notes to finish", NotificationManager.IMPORTANCE_DEFAULT)))
    }

    fun ringing(c: Context, t: Talk): Notification {
        val open = CallActivity.open(c)
        return NotificationCompat.Builder(c, "ringing")
            .setSmallIcon(R.drawable.phone)
            .setContentTitle(t.caller).setContentText(about(t))
            .setColor(ContextCompat.getColor(c, R.color.live)).setColorized(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setFullScreenIntent(open, true).setContentIntent(open)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(person(t), Buttons.press(c, Buttons.DECLINE), CallActivity.answer(c)))
            .build().apply { flags = flags or Notification.FLAG_INSISTENT }
    }

    fun call(c: Context, t: Talk): Notification =
        NotificationCompat.Builder(c, "call")
            .setSmallIcon(R.drawable.phone).setContentTitle(t.caller)
            .setContentText(if (t.lostAt > 0) "Getting the sound back" else if (t.held) "On hold" else if (t.holdRefused) "Not on hold yet: your caller hears nothing" else about(t))
            .setColor(ContextCompat.getColor(c, R.color.live)).setColorized(true)
            .setCategory(NotificationCompat.CATEGORY_CALL).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setWhen(t.answeredAt).setUsesChronometer(t.answeredAt > 0)
            .setFullScreenIntent(null, false).setContentIntent(CallActivity.open(c))
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(person(t), Buttons.press(c, Buttons.HANG_UP)))
            .build()

    fun ready(c: Context, text: String): Notification =
        NotificationCompat.Builder(c, "ready")
            .setSmallIcon(R.drawable.phone).setContentTitle(text)
            .setOngoing(true).setSilent(true).setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(MainActivity.open(c)).build()

    /**
     * For example, warn "" and campaign "Sales" give "Sales". Both filled are joined with " · ",
     * and both empty give "".
     */
    private fun about(t: Talk) = listOf(t.warn, t.campaign).filter { it.isNotEmpty() }.joinToString(" · ")

    private fun person(t: Talk) =
        Person.Builder().setName(t.caller.ifEmpty { "Hidden number" }).setImportant(true).build()

    /**
     * code keeps intents that would otherwise match apart. FLAG_UPDATE_CURRENT swaps in the extras
     * of the newest intent.
     */
    fun press(c: Context, i: Intent, code: Int): PendingIntent =
        PendingIntent.getBroadcast(c, code, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Returns a failure instead of throwing, and logs it.
     */
    fun post(c: Context, id: Int, n: Notification): Result<Unit> =
        runCatching { c.getSystemService(NotificationManager::class.java).notify(id, n) }
            .onFailure { note("notice: $it") }

    fun gone(c: Context, id: Int) = c.getSystemService(NotificationManager::class.java).cancel(id)
}
