/*
 * Full-screen picture viewer in a DialogFragment. newInstance stores the Uris and the start index
 * in the arguments, and onCreateView reads them back into a ViewPager. An inner PagerAdapter makes
 * one ImageView per page, loads it with Glide and removes it when the pager drops the page. Each
 * page's tap handler dismisses the whole dialog.
 */
package cn.valvatro.cdam.helper.dialog

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Full-screen pictures to swipe through, starting at the given one; tapping a picture closes it.
 */
class ImagePreviewFragment : DialogFragment() {

    companion object {
        private const val KEY_URIS = "uris"
        private const val KEY_POSITION = "position"

        /**
         * The values go into arguments rather than fields so that a fragment recreated by the
         * system shows the same pictures.
         */
        fun newInstance(uris: Array<Uri>, position: Int) = ImagePreviewFragment().apply {
            arguments = Bundle().apply {
                putParcelableArray(KEY_URIS, uris)
                putInt(KEY_POSITION, position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the black full-screen style without a
        // title applies.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without arguments the pager is empty; each parcelable is cast back to Uri.
        val uris = arguments?.getParcelableArray(KEY_URIS)?.map { it as Uri } ?: emptyList()
        return ViewPager(inflater.context).apply {
            adapter = ImagePagerAdapter(uris)
            // Without a stored position the pager starts at page 0.
            currentItem = arguments?.getInt(KEY_POSITION) ?: 0
        }
    }

    /**
     * An inner class, so each page can call the fragment's dismiss and hand the fragment to Glide,
     * which ties the loads to its lifecycle.
     */
    private inner class ImagePagerAdapter(private val uris: List<Uri>) : PagerAdapter() {
        override fun getCount() = uris.size

        /**
         * The page object returned by instantiateItem is the ImageView itself, so identity
         * comparison matches a view to its page.
         */
        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context)
            image.setOnClickListener { dismiss() }
            Glide.with(this@ImagePreviewFragment).load(uris[position]).into(image)
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Detaches the page's view once the pager no longer keeps it.
            container.removeView(obj as View)
        }
    }
}
