// Stand-in for the unserved XRecyclerView library: a RecyclerView that asks its LoadingListener to
// refresh on a pull down at the top and to load more when scrolled to the end. refresh() and
// loadMore() start the same jobs from code.
package com.jcodecraeer.xrecyclerview

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * This stub adds no refresh header and no load-more footer; the library puts both into the list
 * and animates them.
 */
class XRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface LoadingListener {
        fun onRefresh()
        fun onLoadMore()
    }

    private var listener: LoadingListener? = null
    private var loadingMoreEnabled = true
    private var downY = 0f
    private var isRefreshing = false
    private var isLoadingMore = false

    fun setLoadingListener(listener: LoadingListener) {
        this.listener = listener
    }

    fun setLoadingMoreEnabled(enabled: Boolean) {
        loadingMoreEnabled = enabled
    }

    /** The indicator's look is not drawn here. */
    fun setLoadingMoreProgressStyle(style: Int) {}

    /** Starts a refresh unless one is running; refreshComplete() ends it. */
    fun refresh() {
        if (isRefreshing) return
        isRefreshing = true
        listener?.onRefresh()
    }

    /** Starts loading the next page if enabled and idle; loadMoreComplete() ends it. */
    fun loadMore() {
        if (!loadingMoreEnabled || isLoadingMore || isRefreshing) return
        isLoadingMore = true
        listener?.onLoadMore()
    }

    fun refreshComplete() {
        isRefreshing = false
    }

    fun loadMoreComplete() {
        isLoadingMore = false
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = e.y
            // A pull of a quarter of the height while the list is at its top.
            MotionEvent.ACTION_UP -> if (!canScrollVertically(-1) && e.y - downY > height / 4f) refresh()
        }
        return super.dispatchTouchEvent(e)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE && !canScrollVertically(1) && !canScrollHorizontally(1)) loadMore()
    }
}
