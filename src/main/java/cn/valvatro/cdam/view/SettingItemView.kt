/*
 * Builds a horizontal row from two TextViews in code. The left one takes the layout's android:text
 * and a weight of 1, so it fills the spare width and pushes the right one, sized to its content,
 * to the right edge. Callers set the right text through rightTextView.
 */
package cn.valvatro.cdam.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A settings row: the label (android:text) on the left, rightTextView on the right for its state.
 */
class SettingItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val leftTextView = TextView(context)
    val rightTextView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 16dp is converted to pixels with the screen density (32 px at density 2.0) and applied
        // on all four sides.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // Only android:text is requested, so index 0 is that attribute. The array is recycled once
        // it has been read.
        val typedArray = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        leftTextView.text = typedArray.getText(0)
        typedArray.recycle()
        addView(leftTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
