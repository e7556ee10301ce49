/*
 * Adds load more to a pull-to-refresh layout. After the first layout it finds the first direct
 * ListView child and attaches a scroll listener. When scrolling stops on the last item, the
 * listener shows a footer and calls the load-more listener. The loading flag stays true until the
 * caller calls setLoading(false) after its page arrives, and until then no further load more
 * fires. setItemCount sets the minimum item count that allows loading more.
 */
package cn.valvatro.cdam.view

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.Gravity
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import cn.valvatro.cdam.R

/**
 * Pull to refresh, plus load more when the ListView inside is scrolled to its end. Load more only
 * fires while the list holds at least a full page (setItemCount), so a short last page stops it.
 */
class SwipeRefreshView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    private var listView: ListView? = null
    private var pageSize = 0
    private var loading = false
    private var onLoadMore: (() -> Unit)? = null

    /**
     * The footer is created on first use and reused, so removeFooterView later finds the same
     * instance that was added.
     */
    private val footer by lazy {
        TextView(context).apply {
            setText(R.string.helpers_loading_more)
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 24)
        }
    }

    fun setItemCount(count: Int) {
        pageSize = count
    }

    fun setOnLoadMoreListener(listener: () -> Unit) {
        onLoadMore = listener
    }

    /**
     * Shows or hides the loading footer; while loading, no further load more fires.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        // Before the first layout there is no list yet, so only the flag is stored and no footer
        // is added.
        val list = listView ?: return
        // The footerViewsCount check keeps the footer from being added twice. Passing false makes
        // it not selectable.
        if (loading && list.footerViewsCount == 0) list.addFooterView(footer, null, false)
        if (!loading) list.removeFooterView(footer)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (listView == null) {
            // Only direct children are searched, and only until a list is found. A ListView
            // wrapped in another view is never found, so no listener gets set.
            listView = (0 until childCount).map { getChildAt(it) }.filterIsInstance<ListView>().firstOrNull()
            listView?.setOnScrollListener(EndListener())
        }
    }

    private inner class EndListener : AbsListView.OnScrollListener {
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            // Example: with pageSize 20, an adapter count of 20 with the last item visible fires,
            // but a count of 13 does not. With pageSize 0, any non-empty list qualifies.
            val count = view.adapter?.count ?: 0
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading && !isRefreshing
                && count >= pageSize && count > 0 && view.lastVisiblePosition == count - 1) {
                // With no listener set nothing happens, and loading stays false.
                onLoadMore?.let {
                    setLoading(true)
                    it()
                }
            }
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
    }
}
