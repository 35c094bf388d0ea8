/*
 * Inflates horizontal_main_view into itself when constructed. It adds no behaviour of its own, so
 * the layout file defines everything it shows.
 */
package com.obnerio.magiccircle.view

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.obnerio.magiccircle.R

class HorizontalMainView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        inflate(context, R.layout.horizontal_main_view, this)
    }
}
