/*
 * Shows each arrow only while the list can still scroll horizontally toward that side, rechecked
 * on every scroll callback.
 */
package cn.valvatro.cdam.feature.purchase

import android.support.v7.widget.RecyclerView
import android.view.View

class ScrollArrowVisibilityListener(
    private val list: RecyclerView,
    private val leftArrow: View,
    private val rightArrow: View
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView!!, dx, dy)
        // -1 asks about scrolling leftward and 1 rightward, so at the list's start the left arrow
        // is gone.
        leftArrow.visibility = if (list.canScrollHorizontally(-1)) View.VISIBLE else View.GONE
        rightArrow.visibility = if (list.canScrollHorizontally(1)) View.VISIBLE else View.GONE
    }
}
