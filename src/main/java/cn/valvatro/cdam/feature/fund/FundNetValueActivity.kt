/*
 * Shows a paged list of net values for the fund whose id comes from the launching intent's
 * "fund_id" extra. Every request goes through fetchItems, which sends unwrapped data to a refresh
 * handler that replaces the list or a load-more handler that appends to it. It also runs a
 * termination callback that hides the matching dialog or spinner. nextCursor is the shared paging
 * state: refresh requests from "0", while load-more sends the stored cursor. All subscriptions sit
 * in one CompositeDisposable, disposed in onDestroy.
 */
package cn.valvatro.cdam.feature.fund

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.FundNetValueWrapModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import com.jcodecraeer.xrecyclerview.XRecyclerView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_fund_net_value.*

class FundNetValueActivity : BaseActivity() {

    private var nextCursor: String = "0"
    private val disposables = CompositeDisposable()
    private val adapter: FundNetValueAdapter by lazy {
        FundNetValueAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_net_value)

        initToolbar(true)

        rv_items.layoutManager = LinearLayoutManager(this)
        rv_items.adapter = adapter
        rv_items.setLoadingMoreProgressStyle(22)
        rv_items.setLoadingMoreEnabled(true)
        rv_items.setLoadingListener(RecyclerLoadingListener())

        nextCursor = "0"
        val dialog = DialogHelper.loading(this).apply { show() }
        // The dialog is dismissed by the termination callback, so it closes after success and
        // after error alike.
        disposables.add(fetchItems(nextCursor, { dialog.dismiss() }) { handleItemsRefreshing(it) })
    }

    override fun onResume() {
        super.onResume()
    }

    private fun fetchItems(cursor: String, terminateCall: () -> Unit, successCall: (FundNetValueWrapModel) -> Unit): Disposable {
        // A missing "fund_id" extra sends -1 to the repository unchanged.
        return ApiRepository.getFundNetValueList(intent.getLongExtra("fund_id", -1L), cursor)
                .doAfterTerminate(CompleteAction(terminateCall))
                .subscribe(SuccessConsumer(successCall), ErrorConsumer)
    }

    // Wraps a Kotlin lambda as an RxJava Action for doAfterTerminate, which runs it after either
    // the success or the error consumer.
    private class CompleteAction(private val terminateCall: () -> Unit) : Action {
        override fun run() {
            terminateCall()
        }
    }

    private class SuccessConsumer(private val successCall: (FundNetValueWrapModel) -> Unit) : Consumer<ApiResponse<FundNetValueWrapModel>> {
        override fun accept(t: ApiResponse<FundNetValueWrapModel>) {
            // A response with null data invokes no handler, so the list and cursor stay as they
            // were, though the termination callback still runs.
            t.data?.let { successCall(it) }
        }
    }

    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ToastHelper.show(t.message.toString())
        }
    }

    private fun handleItemsRefreshing(model: FundNetValueWrapModel) {
        // A page with no next cursor is the last: the old cursor is kept and loading more stops
        // until a refresh.
        nextCursor = model.page.nextCursor ?: nextCursor
        rv_items.setLoadingMoreEnabled(model.page.nextCursor != null)
        // Clearing first makes a refresh replace the list instead of appending to it.
        adapter.data.clear()
        if (!model.items.isNullOrEmpty()) {
            adapter.data.addAll(model.items!!)
        }
        adapter.notifyDataSetChanged()
    }

    private fun handleItemsLoadingMore(model: FundNetValueWrapModel) {
        nextCursor = model.page.nextCursor ?: nextCursor
        rv_items.setLoadingMoreEnabled(model.page.nextCursor != null)
        if (!model.items.isNullOrEmpty()) {
            adapter.addData(model.items!!)
        }
    }

    private inner class RecyclerLoadingListener : XRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Refresh always asks for cursor "0", whatever nextCursor holds.
            disposables.add(fetchItems("0", { rv_items.refreshComplete() }, { handleItemsRefreshing(it) }))
        }

        override fun onLoadMore() {
            disposables.add(fetchItems(nextCursor, { rv_items.loadMoreComplete() }, { handleItemsLoadingMore(it) }))
        }
    }

    override fun onDestroy() {
        // Disposing before super stops pending responses from touching rv_items or the adapter
        // once the activity is destroyed.
        disposables.dispose()
        super.onDestroy()
    }
}
