/*
 * Shows a paged message list that supports pull-to-refresh and load-more, and sends one
 * mark-all-read request when the screen is created. Every load goes through fetchItems: the first
 * page on resume, a pull refresh, or a scroll to the end. fetchItems runs a terminate callback
 * when the request ends either way and passes the response data to a success callback. Refresh
 * handlers replace the adapter's items or show the empty view, while load-more handlers append.
 * The shared nextCursor holds the cursor for the next page, and every subscription goes into one
 * CompositeDisposable that is cleared in onDestroy.
 */
package cn.valvatro.cdam.feature.mine.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.MessageListModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import com.jcodecraeer.xrecyclerview.XRecyclerView
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_mine_messagecenter.*

class MessageCenterActivity : BaseActivity() {

    // Cursor sent with the next load-more request. It is reset to 0 on resume and updated from the
    // page's nextCursor after each load; a non-numeric cursor becomes 0.
    private var nextCursor: Int = 0
    private val disposables = CompositeDisposable()
    private val itemsAdapter by lazy { MessageCenterAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mine_messagecenter)
        initToolbar(true)

        findViewById<XRecyclerView>(R.id.rv_items).layoutManager = LinearLayoutManager(rv_items.context)
        findViewById<XRecyclerView>(R.id.rv_items).adapter = itemsAdapter
        // raw XRecyclerView progress style id
        findViewById<XRecyclerView>(R.id.rv_items).setLoadingMoreProgressStyle(22)
        findViewById<XRecyclerView>(R.id.rv_items).setLoadingMoreEnabled(true)
        findViewById<XRecyclerView>(R.id.rv_items).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // loadMoreComplete runs in doFinally, so the footer spinner stops even when the
                // request fails.
                disposables.add(fetchItems(nextCursor, { findViewById<XRecyclerView>(R.id.rv_items).loadMoreComplete() }) { data ->
                    handleItemsLoadingMore(data)
                })
            }

            override fun onRefresh() {
                // A pull refresh always restarts from cursor 0 and replaces the list.
                disposables.add(fetchItems(0, { findViewById<XRecyclerView>(R.id.rv_items).refreshComplete() }) { data ->
                    handleItemsRefreshing(data)
                })
            }
        })

        requestReadAll()
    }

    override fun onResume() {
        super.onResume()

        // Each resume reloads from the first page, dropping pages loaded earlier.
        nextCursor = 0

        val loadingDialog = DialogHelper.loading(this)
        loadingDialog.show()
        disposables.add(fetchItems(nextCursor, { loadingDialog.dismiss() }) { data ->
            handleItemsRefreshing(data)
        })
    }

    private fun requestReadAll() {
        val disposable = NetApi.readAllMessages()
                .subscribe({ apiResponse ->

                }, {

                })
        disposables.add(disposable)
    }

    // Errors go to ErrorHandler first, and the message is toasted only if it returns false.
    private fun fetchItems(cursor: Int,
                           terminateCall: () -> Unit,
                           successCall: (MessageListModel?) -> Unit) = NetApi.getMessageList(20, cursor.toString())
            .doFinally { terminateCall() }
            .subscribe({
                successCall(it.data)
            }, {
                if (!ErrorHandler.handle(it, this))
                    ToastHelper.show(it.message.toString())
            })

    private fun handleItemsRefreshing(messageListModel: MessageListModel?) {
        // A null or empty item list shows the no-data view and leaves the old items and nextCursor
        // untouched.
        if (messageListModel?.items != null && messageListModel.items!!.isNotEmpty()) {
            ll_nodata.visibility = View.GONE
            rv_items.visibility = View.VISIBLE

            itemsAdapter.items.clear()
            // If the page carries no nextCursor, the previous value is kept.
            if (messageListModel.page.nextCursor != null) {
                nextCursor = messageListModel.page.nextCursor?.toIntOrNull() ?: 0
            }

            if (messageListModel.items!!.isNotEmpty()) {
                itemsAdapter.items.addAll(messageListModel.items!!)
                itemsAdapter.notifyDataSetChanged()
            }
        } else {
            ll_nodata.visibility = View.VISIBLE
            rv_items.visibility = View.GONE
        }
    }

    private fun handleItemsLoadingMore(messageListModel: MessageListModel?) {
        // The cursor advances even when the page brings no items.
        if (messageListModel?.page?.nextCursor != null) {
            nextCursor = messageListModel?.page?.nextCursor?.toIntOrNull() ?: 0
        }

        if (messageListModel?.items != null && messageListModel.items!!.isNotEmpty()) {
            itemsAdapter.items.addAll(messageListModel.items!!)
            itemsAdapter.notifyDataSetChanged()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Disposes every pending request added above.
        disposables.clear()
        super.onDestroy()
    }

}
