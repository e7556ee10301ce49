/*
 * A FrameLayout that inflates a main image and a clear mark and exposes both as public ImageViews.
 * Only the main image is set up here, from the civSrc attribute. Any behaviour for the clear mark
 * is left to callers.
 */
package cn.valvatro.cdam.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import cn.valvatro.cdam.R

class ClearableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    lateinit var image: ImageView
    lateinit var clear: ImageView

    init {
        initView(context, attrs, defStyleAttr, defStyleRes)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_clearable_image, this, true)
        image = view.findViewById(R.id.iv_image_original)
        clear = view.findViewById(R.id.iv_clearable_mark)

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ClearableImageView, defStyleAttr, defStyleRes)
        // Uses ic_id_card_positive when civSrc is not set. The typed array is recycled in finally
        // whether or not the read succeeds.
        val imageId = try {
            typedArray.getResourceId(R.styleable.ClearableImageView_civSrc, R.drawable.ic_id_card_positive)
        } finally {
            typedArray.recycle()
        }

        image.setImageResource(imageId)
    }
}
