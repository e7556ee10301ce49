/*
 * Hosts the statement web page and exposes a JavaScript bridge named AndroidJSPlugin on its
 * WebView. Two bridge methods pass the user's choice to the host activity as to_contract or
 * to_risk_letter. The third submits the statement for the order id in the activity's intent and
 * sends submit only when that succeeds. The data argument passed by the page is ignored in all
 * three methods.
 */
package cn.valvatro.cdam.feature.purchase

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.BaseWebFragment
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable

class InvestorStatementFragment: BaseWebFragment() {
    private val disposables = CompositeDisposable()

    /**
     * The activity's onNextAction routes this fragment's actions by this id.
     */
    override fun getFragmentID(): FragmentID = FragmentID.PURCHASE_INVESTOR_STATEMENT

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered after the base setup has created the view, so page scripts can call only the
        // methods marked @JavascriptInterface.
        view.findViewById<WebView>(R.id.wv_web)
            .addJavascriptInterface(WebJSInterface(), "AndroidJSPlugin")
    }

    // Callbacks invoked from the page's JavaScript
    inner class WebJSInterface {
        @JavascriptInterface
        fun ziguanInvestorStatementProduct(data: String) {
            notifyActivityNext("to_contract")
        }

        @JavascriptInterface
        fun ziguanInvestorStatementRiskDisclosureBook(data: String) {
            notifyActivityNext("to_risk_letter")
        }

        @JavascriptInterface
        fun ziguanInvestorStatementSubmit(data: String) {
            // The page calls on the WebView's bridge thread; the dialog and request start on the main one.
            activity?.runOnUiThread {
                val dialog = DialogHelper.loading(activity!!)
                // If the intent has no order_id, -1 is submitted.
                ApiRepository.submitStatement(activity!!.intent.getLongExtra("order_id", -1L))
                    .compose(DialogLifecycleTransformer.forDialog(dialog))
                    .subscribe({
                        // On this signal the host activity finishes.
                        notifyActivityNext("submit")
                    }, {
                        if (ErrorHandler.handle(it, activity!!)) {
                            return@subscribe
                        }
                        ToastHelper.showToast(it.message.toString())
                    }).also { disposables.add(it) }
            }
        }
    }

    override fun onDestroyView() {
        // clear, rather than dispose, keeps the composite usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private val TAG = javaClass.simpleName
    }
}
