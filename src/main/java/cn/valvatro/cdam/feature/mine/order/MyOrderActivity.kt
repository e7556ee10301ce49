/*
 * Lists the user's orders and sends a tapped order to the right next screen. Each time the screen
 * resumes, initOrderListData shows a loading dialog and fetches orders from ApiRepository. When
 * the list is non-empty, it builds a fresh adapter for rcv_orders, and taps on rows go to
 * doNextStep. Each subscription is kept in disposables, which onDestroy disposes.
 */
package cn.valvatro.cdam.feature.mine.order

import android.os.Bundle
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.UserOrdersItemModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_order.*

class MyOrderActivity : BaseActivity() {

    // Collects the fetch started on each resume so that onDestroy can cancel any that is still
    // running; a new subscription is added on every resume.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        initToolbar(true)
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and again on every return to this screen, so the order list is
        // fetched anew each time.
        initOrderListData()
    }

    private fun initOrderListData() {
        val dialog = DialogHelper.loading(this)
        dialog.show()
        disposables.add(
            ApiRepository.getUserOrders()
                .compose(DialogLifecycleTransformer.bindDialog(dialog))
                .subscribe({
                    // Null data or null items skip the update, as does an empty list in
                    // handleToOrdersList, leaving rcv_orders as it was.
                    it.data?.items?.let { orders -> handleToOrdersList(orders) }
                }, {
                    // Errors that ErrorHandler does not handle (it returns false) fall back to a
                    // toast of the exception message.
                    if (!ErrorHandler.handle(it, this)) {
                        ToastHelper.show(it.message.toString())
                    }
                })
        )
    }

    private fun handleToOrdersList(list: List<UserOrdersItemModel>) {
        if (list.isNotEmpty()) {
            initRecycleView(list)
        }

    }

    private fun initRecycleView(list: List<UserOrdersItemModel>) {
        // A new adapter is built on every successful non-empty load and replaces the previous one.
        val adapter = OrderListAdapter(list) {
            doNextStep(it)
        }

        rcv_orders.visibility = View.VISIBLE
        rcv_orders.layoutManager =
            LinearLayoutManager(this).apply { orientation = LinearLayoutManager.VERTICAL }
        rcv_orders.adapter = adapter
    }

    // Finished orders open the detail page; pending ones resume their order process.
    private fun doNextStep(model: UserOrdersItemModel) {
        // Any status other than "applied" or "applying", or an order type not listed below, makes
        // the tap do nothing.
        if (model.status == "applied") {
            val intent = Intent(this, OrderDetailActivity::class.java)
            val bundle = Bundle()
            // This "data" key must match the one OrderDetailActivity reads back with
            // getSerializable.
            bundle.putSerializable("data", model)
            intent.putExtras(bundle)
            startActivity(intent)
        } else if (model.status == "applying") {
            if (model.orderType == "purchase") {
                RouteHelper.toPurchaseProcess(model.id.toLong())
            } else if (model.orderType == "redemption") {
                RouteHelper.toPurchaseRedeptionProcess(model.id.toLong())
            } else if (model.orderType == "addition") {
                RouteHelper.toPurchaseAddProcess(model.id.toLong())
            }
        }
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops a pending response from reaching the views of a
        // destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }
}
