/*
 * A plain screen built in code, in the call screen's manner: a heading, lines of text and pill
 * buttons in one scrolling column.
 */
package com.valmevik.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Each heading, say or button call appends to the column in order. view is the root to pass to
 * setContentView once the page is complete.
 */
class Page(private val context: Context) {

    /**
     * The column scrolls inside view, with 24 dp padding at the sides and 32 dp at the top and
     * bottom.
     */
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(32), dp(24), dp(32))
    }

    val view = ScrollView(context).apply {
        setBackgroundColor(color(R.color.ground))
        addView(column)
    }

    /**
     * Truncates to whole pixels. For example, at density 2.75, 24 dp becomes 66 px.
     */
    private fun dp(n: Int) = (n * context.resources.displayMetrics.density).toInt()
    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * Every item spans the full width. Only the top margin sets the spacing: 24 dp above headings,
     * 12 above text and 20 above buttons.
     */
    private fun add(v: TextView, top: Int) =
        column.addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) })

    fun heading(words: String) = add(TextView(context).apply {
        text = words
        textSize = 24f
        setTextColor(color(R.color.ink))
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }, 24)

    fun say(words: String) = add(TextView(context).apply {
        text = words
        textSize = 17f
        setTextColor(color(R.color.ink_muted))
    }, 12)

    fun button(words: String, then: () -> Unit) = add(TextView(context).apply {
        text = words
        textSize = 17f
        gravity = Gravity.CENTER
        minHeight = dp(52)
        setPadding(dp(24), dp(12), dp(24), dp(12))
        setTextColor(color(R.color.surface))
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The ripple is drawn over a rounded blue shape. A 26 dp radius is half the 52 dp minimum
        // height, so a one-line button has fully round ends.
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            GradientDrawable().apply { cornerRadius = dp(26).toFloat(); setColor(color(R.color.blue)) },
            null,
        )
        setOnClickListener { then() }
    }, 20)
}
