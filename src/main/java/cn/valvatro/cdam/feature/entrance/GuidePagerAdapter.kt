/*
 * A PagerAdapter that builds one ImageView per page from a list of drawable resource ids and adds
 * it to the pager. The view itself serves as the page key: isViewFromObject compares by identity,
 * and destroyItem removes that same view.
 */
package cn.valvatro.cdam.feature.entrance

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * One full-screen image per guide page, each with the same click listener.
 */
class GuidePagerAdapter(
        private val context: Context,
        private val images: List<Int>,
        private val onClick: View.OnClickListener
) : PagerAdapter() {

    override fun getCount() = images.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    /**
     * The returned image is the key object that destroyItem later casts back to View.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setImageResource(images[position])
        image.setOnClickListener(onClick)
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
