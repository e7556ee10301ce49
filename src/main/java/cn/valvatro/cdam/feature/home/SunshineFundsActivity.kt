/*
 * Shows a paged list of funds from NetApi, with pull-to-refresh, load-more and a tap that opens a
 * fund's detail. Every request goes through fetchItems, which passes a successful result to
 * replaceItems (on resume or refresh) or appendItems (on load more). It also runs a completion
 * callback whether the request succeeds or fails. The shared cursor field holds the next page to
 * ask for, and each result updates it from the server's next cursor. All subscriptions are
 * gathered in one CompositeDisposable, which onDestroy disposes.
 */
package cn.valvatro.cdam.feature.home

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.FundModel
import cn.valvatro.cdam.data.model.FundsModel
import cn.valvatro.cdam.helper.FundHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import com.jcodecraeer.xrecyclerview.XRecyclerView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_sunshine_funds.*

class SunshineFundsActivity: BaseActivity() {

    // Collects every request subscription so onDestroy can dispose them together.
    private val disposables: CompositeDisposable = CompositeDisposable()

    // Cursor of the next page returned by the server
    private var cursor = 0

    private val itemsAdapter: SunshineFundsAdapter by lazy { SunshineFundsAdapter {
        openFundDetail(it)
    } }

    companion object {
        var TAG = this.javaClass.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sunshine_funds)
        initToolbar(true)

        rv_items.layoutManager = LinearLayoutManager(rv_items.context)
        rv_items.adapter = itemsAdapter

        rv_items.setLoadingMoreProgressStyle(22)
        rv_items.setLoadingMoreEnabled(true)
        rv_items.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {

                // Asks for the page after the last one loaded, and loadMoreComplete runs after
                // either success or error.
                disposables.add(fetchItems(cursor, {
                    rv_items.loadMoreComplete()
                }, {
                    appendItems(it)
                }))

            }

            override fun onRefresh() {

                // Refresh always asks for page 0, whatever the cursor holds; replaceItems then
                // sets the cursor from the new first page.
                disposables.add(fetchItems(0, {
                    rv_items.refreshComplete()
                }, {
                    replaceItems(it)
                }))


            }

        })

    }

    override fun onResume() {

        super.onResume()
        // Resetting here makes each return to the foreground reload the list from the first page
        // behind a loading dialog.
        cursor = 0
        val dialog = DialogHelper.loading(this)
        dialog.show()

        disposables.add(fetchItems(cursor, {
            dialog.dismiss()
        }, {
            replaceItems(it)
        }))

    }

    // Requests 20 funds from the given cursor, sent as a string, and returns the Disposable so the
    // caller can add it to disposables.
    private fun fetchItems(cursor: Int, terminateCall: () -> Unit, successCall: (FundsModel) -> Unit): Disposable {

        return NetApi.getFundsWrapInfo(cursor.toString(), 20)
                .doOnTerminate {
                    terminateCall()
                }
                .subscribe({
                    // A response without data or result is dropped silently, so only terminateCall
                    // runs.
                    val result = it.data?.result
                    if (result != null) {
                        successCall(result)
                    }
                }, {
                    it.printStackTrace()
                    ToastHelper.show(it.message.toString())
                })

    }

    private fun replaceItems(funds: FundsModel) {

        itemsAdapter.items.clear()

        if (funds.page.nextCursor != null) {
            // A non-numeric next cursor sends paging back to 0; a null one keeps the previous
            // cursor. Either marks the last page, so loading more stops until the list reloads.
            this.cursor = if (funds.page.nextCursor?.toIntOrNull() == null) 0 else funds.page.nextCursor!!.toInt()
        }
        // Load-more stays on only while the next cursor parses as an Int; for example "40" keeps
        // it on with cursor 40, while null or "end" turns it off.
        rv_items.setLoadingMoreEnabled(funds.page.nextCursor?.toIntOrNull() != null)
        val fundItems = funds.items
        if (fundItems != null && fundItems.isNotEmpty()) {
            itemsAdapter.items.addAll(fundItems)
        }
        // A full refresh is needed because the items list was changed directly rather than through
        // an adapter method.
        itemsAdapter.notifyDataSetChanged()

    }

    private fun appendItems(funds: FundsModel) {

        if (funds.page.nextCursor != null) {
            // Same cursor rule as replaceItems: non-numeric becomes 0, null keeps the previous
            // value, and either is the last page.
            this.cursor = if (funds.page.nextCursor?.toIntOrNull() == null) 0 else funds.page.nextCursor!!.toInt()
        }
        rv_items.setLoadingMoreEnabled(funds.page.nextCursor?.toIntOrNull() != null)
        val fundItems = funds.items
        if (fundItems != null && fundItems.isNotEmpty()) {
            itemsAdapter.addItems(fundItems)
        }

    }

    private fun openFundDetail(item: FundModel) {

        FundHelper(this).toFundDetail(item.id)

    }

    override fun onDestroy() {
        // Disposing before super stops any pending callback from touching rv_items or the dialog
        // after the activity is destroyed.
        disposables.dispose()
        super.onDestroy()
    }
}
