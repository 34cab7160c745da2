/*
 * Shows an incoming or ongoing call full screen, over the lock screen, with its whole view tree
 * built in code. onCreate builds the views once and then hands the starting intent to take();
 * later intents, and every change reported by Phone.listen, run look(), which reads Phone.talk and
 * sets texts, visibility, the clock and the button states. The listener is registered in onStart
 * and removed in onStop, and whether it is set also tells look() that the screen is started. When
 * the call ends, or leaves ringing while unlocked, the screen opens CheckActivity or MainActivity
 * and removes its own task. The companion builds the PendingIntents that open this screen or
 * answer from a notification.
 */
package com.valmevik.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.Space
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

// The call window, shown over the lock screen.
class CallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen and wake the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Both bars are transparent and the content is drawn behind them, so the insets listener
        // in build() is what keeps the views clear of the bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // build() must come before take(), because look() writes to the lateinit views, and
        // reading one before it is set throws.
        build()
        take(intent)
    }

    /**
     * A later intent delivered to this running instance, such as the answer action, goes through
     * the same path as the first.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    private fun take(i: Intent) {
        Steps.mark("shown")
        // An answer from the notification arrives as this action; it is
        // cleared so the same intent does not answer twice.
        if (i.action == ANSWER) {
            i.action = null
            Phone.answer()
        }
        look()
    }

    /**
     * Holds the unregister function returned by Phone.listen. It is non-null only between onStart
     * and onStop, and look() checks that before opening another screen.
     */
    private var stop: (() -> Unit)? = null

    override fun onStart() {
        super.onStart()
        // look() also runs right away, because the call may have changed while the screen was
        // stopped and no event was received.
        stop = Phone.listen { look() }
        look()
    }

    override fun onResume() {
        super.onResume()
        PhoneService.look(true)
    }

    override fun onStop() {
        stop?.invoke()
        stop = null
        super.onStop()
    }

    // Whether the last call shown was a test call.
    private var tested = false

    /**
     * Sets the whole screen from the current call each time, so it can run any number of times in
     * any order. With no call it closes the screen, and a call that has moved on while unlocked is
     * handed to the main screen.
     */
    private fun look() {
        val t = Phone.talk
        if (t == null) {
            // A test call that ended leads to the check screen when unlocked.
            if (tested && !locked && stop != null) {
                startActivity(Intent(this, CheckActivity::class.java))
            }
            finishAndRemoveTask()
            return
        }
        tested = t.test
        // Unlocked and past ringing: the main screen takes over, except for test calls.
        if (t.now != Talk.Is.Ringing && !locked && stop != null && !t.test) {
            startActivity(Intent(this, MainActivity::class.java))
            finishAndRemoveTask()
            return
        }
        val rings = t.now == Talk.Is.Ringing
        // The screen stays on only while ringing. The flag is cleared again once the call is
        // answered.
        if (rings) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        campaign.text = t.campaign.ifEmpty { "A call" }
        caller.text = t.caller

        warn.text = t.warn
        warn.visibility = if (t.warn.isEmpty()) View.GONE else View.VISIBLE
        rang.text = t.rang
        rang.visibility = if (t.rang.isEmpty()) View.GONE else View.VISIBLE

        ringing.visibility = if (rings) View.VISIBLE else View.GONE
        talking.visibility = if (rings) View.GONE else View.VISIBLE

        // The first case that matches wins. A call that is both lost and held shows the lost-sound
        // text, and a weak but silent answered call shows "Connecting".
        status.text = when {
            t.lostAt > 0L -> "Getting the sound back. The caller’s still there."
            t.held -> "On hold for your other call"
            t.holdRefused -> "Not on hold yet: your caller hears nothing. Trying again."
            !rings && !t.sound -> "Connecting"
            t.weak -> "The sound is choppy here"
            else -> ""
        }
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
        // The clock is hidden while ringing and until the sound is up, so it never counts a call
        // that is not yet live.
        val now = rings || !t.sound
        clock.visibility = if (now) View.GONE else View.VISIBLE
        // Count from when the call was answered, restarted once per call.
        if (!now && shownId != t.id) {
            shownId = t.id
            // This turns the wall-clock answer time into the elapsed-realtime base the Chronometer
            // counts from. If the call was answered 65,000 ms ago and elapsedRealtime is
            // 1,000,000, the base is 935,000 and the clock shows 01:05.
            clock.base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - t.answeredAt)
            clock.start()
        }
        mute.on(t.muted, if (t.muted) R.drawable.mic_off else R.drawable.mic, if (t.muted) "Muted" else "Mute")
        speaker.on(Routes.onSpeaker(t), R.drawable.speaker, "Speaker")
        // The hold pill is shown only while the call is held or away.
        hold.visibility = if (!t.held && !t.away) View.GONE else View.VISIBLE
        details.visibility = if (rings || t.test) View.GONE else View.VISIBLE
    }

    // Id of the call the clock was last started for.
    private var shownId = ""

    /**
     * Converts dp to whole pixels by truncating. At a density of 2.75, dp(24) gives 66.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun color(id: Int) = ContextCompat.getColor(this, id)

    private fun text(size: Float, bold: Boolean = false, tint: Int = Color.WHITE): TextView =
        TextView(this).apply {
            textSize = size
            setTextColor(tint)
            gravity = Gravity.CENTER
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

    /**
     * The corner radius of 26 dp is half the 52 dp minimum height, so the ends are fully round on
     * a one-line pill.
     */
    private fun pill(words: String, then: () -> Unit): TextView =
        text(17f, true).apply {
            text = words
            minHeight = dp(52)
            setPadding(dp(24), dp(12), dp(24), dp(12))
            background = RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                GradientDrawable().apply {
                    cornerRadius = dp(26).toFloat()
                    setColor(0x24FFFFFF)
                },
                null,
            )
            setOnClickListener { then() }
        }

    // A round icon button with its label underneath.
    private inner class Round(icon: Int, words: String, private val tint: Int, big: Boolean, then: () -> Unit) : LinearLayout(this@CallActivity) {
        private val face = android.widget.ImageView(this@CallActivity)
        private val label = text(16f)

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val d = dp(if (big) 84 else 68)
            face.setImageResource(icon)
            face.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            face.setPadding(d * 3 / 10, d * 3 / 10, d * 3 / 10, d * 3 / 10)
            face.background = back(tint)
            addView(face, LayoutParams(d, d))
            label.text = words
            addView(label, lp().apply { topMargin = dp(10) })
            isClickable = true
            isFocusable = true
            contentDescription = words
            setOnClickListener { then() }
            // The circle and the whole column run the same action. The circle is hidden from
            // accessibility, so screen readers read only the column's label.
            face.setOnClickListener { then() }
            face.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        private fun back(c: Int) = RippleDrawable(
            ColorStateList.valueOf(0x40FFFFFF),
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c) },
            null,
        )

        /**
         * A button that is on swaps to a white circle with a navy icon. When off, it goes back to
         * its own tint with a white icon.
         */
        fun on(yes: Boolean, icon: Int, words: String) {
            face.setImageResource(icon)
            face.background = back(if (yes) Color.WHITE else tint)
            face.imageTintList = ColorStateList.valueOf(if (yes) color(R.color.navy) else Color.WHITE)
            label.text = words
            contentDescription = words
        }
    }

    private fun lp() = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    /**
     * Read from the KeyguardManager on every use, so each look() sees the current lock state.
     */
    private val locked: Boolean
        get() = getSystemService(KeyguardManager::class.java).isKeyguardLocked

    private lateinit var clock: Chronometer
    private lateinit var campaign: TextView
    private lateinit var caller: TextView
    private lateinit var warn: TextView
    private lateinit var rang: TextView
    private lateinit var status: TextView
    private lateinit var ringing: LinearLayout
    private lateinit var talking: LinearLayout
    private lateinit var mute: Round
    private lateinit var speaker: Round
    private lateinit var hold: TextView
    private lateinit var details: TextView

    private fun build() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(color(R.color.navy))
        }

        // Keep the content clear of the system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            // The fixed 24/32 dp margins are added on top of the bar and cutout insets rather than
            // replacing them.
            v.setPadding(b.left + dp(24), b.top + dp(32), b.right + dp(24), b.bottom + dp(32))
            i
        }

        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        campaign = text(34f, true)
        caller = text(22f)
        warn = text(16f, true, color(R.color.amber_deep)).apply {
            setPadding(dp(14), dp(6), dp(14), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(color(R.color.amber_soft))
            }
        }
        rang = text(17f)
        status = text(17f, false, color(R.color.amber))
        clock = Chronometer(this).apply {
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

        fun below(px: Int) = LayoutParams(params).apply { topMargin = dp(px) }

        root.addView(campaign, below(24))
        root.addView(caller, below(12))
        root.addView(warn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10); gravity = Gravity.CENTER_HORIZONTAL })
        root.addView(rang, below(8))
        root.addView(clock, below(16))
        root.addView(status, below(16))

        // A Space with weight 1 and zero height takes all spare height, pushing the pills and
        // button rows to the bottom.
        root.addView(Space(this), LayoutParams(1, 0, 1f))

        hold = pill("Back to the caller") {
            val c = Phone.talk?.calling
            // Resume the held call, or clear the hold flag when there is none.
            if (c != null) c.resume() else Phone.held(false)
        }
        details = pill("Unlock for the caller’s details") { unlock() }
        val main = lp().apply { bottomMargin = dp(20) }
        root.addView(hold, main)
        root.addView(details, LayoutParams(main))

        // Zero width with weight 1 splits the row evenly: halves in the ringing row and thirds in
        // the talking row. Each child gets its own copy of these params.
        val third = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        ringing = LinearLayout(this).also {
            it.addView(Round(R.drawable.next, "Send to next", 0x33FFFFFF, true) { Phone.decline() }, third)
            it.addView(Round(R.drawable.phone, "Answer", color(R.color.live), true) { answer() }, LayoutParams(third))
        }
        mute = Round(R.drawable.mic, "Mute", 0x33FFFFFF, false) {
            Phone.talk?.let { Phone.mute(!it.muted) }
        }
        speaker = Round(R.drawable.speaker, "Speaker", 0x33FFFFFF, false) {
            Phone.talk?.let { Routes.speaker(it, !Routes.onSpeaker(it)) }
        }
        talking = LinearLayout(this).also {
            it.addView(mute, LayoutParams(third))
            it.addView(speaker, LayoutParams(third))
            it.addView(Round(R.drawable.hang_up, "Hang up", color(R.color.hangup), false) { Phone.hangUp() }, LayoutParams(third))
        }

        root.addView(ringing, params)
        root.addView(talking, LayoutParams(params))
        setContentView(root)
    }

    private fun answer() {
        Phone.answer()
        PhoneService.look(true)
    }

    private fun unlock() {
        // The main screen opens only if the lock screen is actually dismissed. A cancelled or
        // failed unlock leaves this window as it is.
        getSystemService(KeyguardManager::class.java).requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
                startActivity(Intent(this@CallActivity, MainActivity::class.java))
                finishAndRemoveTask()
            }
        })
    }

    companion object {
        private const val ANSWER = "answer"
        /**
         * FLAG_ACTIVITY_NEW_TASK is needed because these intents are started from outside any
         * activity through PendingIntents.
         */
        private fun intent(c: Context) = Intent(c, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        /**
         * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
         * creating another. FLAG_IMMUTABLE stops the holder from filling in the intent.
         */
        private fun pending(c: Context, i: Intent, code: Int) =
            android.app.PendingIntent.getActivity(c, code, i, android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)

        /**
         * Request code 11 keeps this PendingIntent separate from the answer one.
         */
        fun open(c: Context) = pending(c, intent(c), 11)
        /**
         * Request code 12 and the ANSWER action make take() answer the call once it is received.
         */
        fun answer(c: Context) = pending(c, intent(c).setAction(ANSWER), 12)
    }
}
