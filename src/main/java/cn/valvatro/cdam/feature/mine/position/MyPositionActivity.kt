/*
 * Shows the signed-in user's positions in a vertical list and opens a fund's detail when a row is
 * tapped. On creation the list is wired to a lazily built adapter and a single request is started;
 * its result either fills the adapter or hides the list. The request and every detail-opening
 * subscription go into one CompositeDisposable, which onDestroy disposes.
 */
package cn.valvatro.cdam.feature.mine.position

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.UserPositionListItemModel
import cn.valvatro.cdam.data.model.UserPositionListModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FundHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_positon.*

class MyPositionActivity : BaseActivity() {
    private val adapter by lazy { PositionListAdapter { openFundDetail(it) } }
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_positon)
        initToolbar(true)
        rcv_positions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rcv_positions.adapter = adapter
        // The subscription is kept so that onDestroy can cancel a request that is still pending.
        disposables.add(fetchData())
    }

    private fun fetchData(): Disposable {
        // A loading dialog is bound to the request's lifecycle. Errors go to ErrorHandler first,
        // and a toast shows only when ErrorHandler returns false.
        return ApiRepository.userPositionList()
                .compose(DialogLifecycleTransformer.bind(DialogHelper.loading(this)))
                .subscribe(Consumer<ApiResponse<UserPositionListModel>> { apiResponse ->
                    val data = apiResponse.data
                    // The list is hidden only when data or items is null. An empty items list
                    // still leaves it visible, with no rows.
                    if (data != null && data.items != null) {
                        rcv_positions.visibility = View.VISIBLE
                        setPositions(data.items)
                    } else {
                        rcv_positions.visibility = View.GONE
                    }
                }, Consumer<Throwable> { throwable ->
                    // handle error
                    if (!ErrorHandler.handle(throwable, this@MyPositionActivity)) {
                        ToastHelper.show(throwable.message.toString())
                    }
                })
    }
    private fun setPositions(list: List<UserPositionListItemModel>){
        // The contents are replaced rather than appended, so a repeated fetch never duplicates
        // rows. notifyDataSetChanged then redraws all of them.
        adapter.items.clear()
        adapter.items.addAll(list)
        adapter.notifyDataSetChanged()
    }
    private fun openFundDetail(fundId: String) {
        // The adapter hands over the fund id as a String. toLong throws NumberFormatException for
        // a non-numeric id such as "abc".
        disposables.add(FundHelper(this@MyPositionActivity).toFundDetailByFundId(fundId.toLong()))
    }

    override fun onDestroy() {
        // Disposing before super stops pending callbacks from touching views of a destroyed
        // activity.
        disposables.dispose()
        super.onDestroy()
    }
}
