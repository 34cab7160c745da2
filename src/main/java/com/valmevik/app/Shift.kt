/*
 * Polled through look(), which opens a record when the phone becomes wanted, ready and unwatched,
 * updates charging and line losses while that lasts, and closes it when it stops. Closed records
 * of ten minutes or more go to Keep.shifts.
 */
package com.valmevik.app

import android.content.Context
import android.os.BatteryManager
import android.os.SystemClock
import com.valmevik.sip.LineState
import org.json.JSONArray
import org.json.JSONObject

// Records shifts: from when the phone is wanted, ready and not watched until that stops.
// Each record keeps battery level and charge at the start and end, whether it charged,
// and how often and how long the line was lost. The last ten are kept.
object Shift {

  private var now: JSONObject? = null        // the running shift, or null
  private var cutAt = 0L                     // 0 = the line is there

  private val battery get() = App.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
  private val level get() = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

  fun look() {
    val want = Keep.wanted && Keep.state == "ready" && !Phone.watched

    if (want && now == null) {
      now = JSONObject()
          .put("at", System.currentTimeMillis())
          .put("from", level)
          .put("charge", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER))
          .put("stay", Keep.stay)
          .put("began", SystemClock.elapsedRealtime())
          .put("cuts", 0).put("cutMs", 0)
          .put("charging", battery.isCharging)
      return
    } else if (!want && now != null) {
      val s = now!!; now = null
      // A loss still open when the shift ends is added to this shift, and the next one starts clean.
      if (cutAt > 0L) endCut(s)
      // elapsedRealtime ignores wall clock changes. For example, began 1,000,000 and now 1,900,000
      // give 900,000 ms, which is kept.
      val ms = SystemClock.elapsedRealtime() - s.getLong("began")
      // Shifts shorter than ten minutes are not kept.
      if (ms < 600_000) return
      // used is the start charge counter minus the end one, so it is positive when charge was
      // spent.
      s.put("ms", ms).put("to", level)
          .put("used", s.optInt("charge") - battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER))
          .remove("began")
      // Newest first, at most ten.
      Keep.shifts = JSONArray().also { all ->
        all.put(s)
        // At most nine older records follow the new one, so the list stays at ten.
        for (i in 0 until minOf(Keep.shifts.length(), 9)) all.put(Keep.shifts.get(i))
      }
      note("shift $s")
      return
    }
    if (now == null) return

    if (battery.isCharging) now!!.put("charging", true)

    // Count line losses and add up how long they lasted.
    val lost = Phone.state == LineState.Lost
    // A cut is counted only when the line goes into Lost, and cutAt keeps that moment. A later
    // poll that sees the line back adds the gap to cutMs.
    if (lost && cutAt == 0L) { cutAt = SystemClock.elapsedRealtime(); now!!.put("cuts", now!!.getInt("cuts") + 1) }
    else if (!lost && cutAt > 0L) endCut(now!!)
  }

  // Adds the open loss to the shift's cutMs and closes it.
  private fun endCut(s: JSONObject) { s.put("cutMs", s.getLong("cutMs") + SystemClock.elapsedRealtime() - cutAt); cutAt = 0L }
}
