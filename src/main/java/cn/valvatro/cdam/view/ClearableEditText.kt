/*
 * A FrameLayout that inflates an AutoCompleteTextView and a clear icon, then passes both to
 * EditTextHelper.bindClearable. The input's id, hint and start icon are read from XML attributes.
 * input is public so callers can work with the text field directly. The state save and restore
 * overrides only log and then delegate to FrameLayout.
 */
package cn.valvatro.cdam.view

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView

import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.EditTextHelper

import com.orhanobut.logger.Logger

class ClearableEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    lateinit var input: AutoCompleteTextView
    private lateinit var clearImage: ImageView

    init {
        initView(context, attrs, defStyleAttr, defStyleRes)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_clearable_edit_text, this, true)
        input = view.findViewById(R.id.et_clearable)
        clearImage = view.findViewById(R.id.iv_clearable)

        // Values come from the layout attributes, then from the defStyleAttr and defStyleRes
        // defaults. The array is recycled in finally even if a read throws.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ClearableEditText, defStyleAttr, defStyleRes)
        val iconId = try {
            // When cetId is absent, getResourceId returns the fallback 80, which becomes the
            // input's id.
            val id = typedArray.getResourceId(R.styleable.ClearableEditText_cetId, 80)
            Logger.d("input id -> $id")
            input.id = id
            // Falls back to ic_password when cetStartIcon is not set. A missing cetHint gives a
            // null hint, so no hint is shown.
            val iconId = typedArray.getResourceId(R.styleable.ClearableEditText_cetStartIcon, R.drawable.ic_password)
            val hint = typedArray.getString(R.styleable.ClearableEditText_cetHint)
            input.hint = hint
            iconId
        } finally {
            typedArray.recycle()
        }

        val icon = context.getDrawable(iconId)!!
        // setCompoundDrawables draws with the drawable's own bounds, so these bounds must be set
        // first. Here they form a fixed 15 by 19 pixel rectangle from (5,1) to (20,20), whatever
        // the icon's intrinsic size.
        icon.setBounds(5, 1, 20, 20)
        input.setCompoundDrawables(icon, null, null, null)

        EditTextHelper.bindClearable(input, clearImage)
    }

    override fun onSaveInstanceState(): Parcelable? {
        Logger.d("view life -> onSaveInstanceState")
        return super.onSaveInstanceState()!!
    }

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        Logger.d("view life -> onRestoreInstanceState")
        super.onRestoreInstanceState(parcelable)
    }
}
