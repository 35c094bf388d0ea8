/*
 * Inflates progress_view, and lets callers set the hint text, which setHint also makes visible.
 */
package com.obnerio.magiccircle.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.obnerio.magiccircle.R

/**
 * 进度展示。
 */
class ProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    init {
        inflate(context, R.layout.progress_view, this)
    }

    fun setHint(hint: String) {
        // Looks the text view up on each call. If the id is not found, the safe calls turn this
        // method into a no-op.
        val textView = findViewById<TextView>(R.id.progressHintText)
        textView?.text = hint
        textView?.visibility = View.VISIBLE
    }
}
