// Stand-in for the unserved BottomNavigationViewEx library: the design library's
// BottomNavigationView with switches for label shifting and the selected label's growth, a
// per-item icon tint and the selected position.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.content.res.ColorStateList
import android.support.design.R
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

class BottomNavigationViewEx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BottomNavigationView(context, attrs) {

    private val itemViews: List<BottomNavigationItemView>
        get() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<BottomNavigationMenuView>().first()
            .let { menuView -> (0 until menuView.childCount).map { menuView.getChildAt(it) as BottomNavigationItemView } }

    /** Off: the selected item's label keeps the unselected size, so selecting does not resize it. */
    fun enableAnimation(enable: Boolean) {
        val activeSize = resources.getDimension(R.dimen.design_bottom_navigation_active_text_size)
        itemViews.forEach {
            val small = it.findViewById<TextView>(R.id.smallLabel)
            it.findViewById<TextView>(R.id.largeLabel)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, if (enable) activeSize else small.textSize)
        }
    }

    /** Off: every item shows its label, not only the selected one. */
    fun enableShiftingMode(enable: Boolean) {
        labelVisibilityMode =
            if (enable) LabelVisibilityMode.LABEL_VISIBILITY_AUTO else LabelVisibilityMode.LABEL_VISIBILITY_LABELED
    }

    /** Off: the selected item does not slide its neighbours aside. */
    fun enableItemShiftingMode(enable: Boolean) {
        isItemHorizontalTranslationEnabled = enable
    }

    /** Tints the icon of the item at [index]; null shows the icon in its own colours. */
    fun setIconTintList(index: Int, tint: ColorStateList?) {
        itemViews[index].setIconTintList(tint)
    }

    /** Menu position of the selected item (-1 if none). */
    val currentItem: Int
        get() = (0 until menu.size()).indexOfFirst { menu.getItem(it).isChecked }
}
