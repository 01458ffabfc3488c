/*
 * Narrows the measured width after normal measuring so multi-line text does not keep the full
 * width available to it.
 */
package com.elvotia.nanoapp.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.ceil

/**
 * A TextView whose width wraps its longest line, so a message bubble spanning several lines is no
 * wider than its text.
 */
class WrapWidthTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Without a layout, or with a single line, the normal measurement already fits the text.
        val layout = layout ?: return
        if (layout.lineCount < 2) return
        val widest = (0 until layout.lineCount).maxOf { layout.getLineWidth(it) }
        // Example: lines of 180.4 and 120 px with 16 px compound padding on each side give
        // 181+32=213, so a measured 300 shrinks to 213 while a measured 200 is kept.
        val width = ceil(widest).toInt() + compoundPaddingLeft + compoundPaddingRight
        if (width < measuredWidth) setMeasuredDimension(width, measuredHeight)
    }
}
