/*
 * Shows a web page that offers two choices and turns each into a different call to
 * notifyActivityNext. The page's cancel call sends ACTION_CANCEL and its confirm call sends
 * ACTION_PURCHASE, so the receiver can tell the two apart by the string alone.
 */
package cn.valvatro.cdam.feature.fund

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.web.BaseWebFragment

class RiskMismatchConfirmFragment : BaseWebFragment() {

    companion object {
        /**
         * Both strings are passed to notifyActivityNext to tell the two page choices apart.
         */
        const val ACTION_CANCEL = "action_cancel"
        const val ACTION_PURCHASE = "action_purchase"
        val TAG: String = javaClass.simpleName!!
    }

    override fun getFragmentID() = FragmentID.RISK_MISMATCH_CONFIRM

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The page calls AndroidJSPlugin.ziguanWarningLetterCancel() or
        // ziguanWarningLetterConfirm(), which pass on ACTION_CANCEL and
        // ACTION_PURCHASE.
        view.findViewById<WebView>(R.id.wv_web)
            .addJavascriptInterface(WebJSInterface({
                notifyActivityNext(ACTION_CANCEL)
            }, {
                notifyActivityNext(ACTION_PURCHASE)
             }), "AndroidJSPlugin");
    }

    // Exposed to the page's JavaScript as "AndroidJSPlugin"
    inner class WebJSInterface(private val cancelCallback: () -> Unit,
                               private val confirmCallback: () -> Unit) {
        /**
         * Page script calls this on a WebView thread, so the callbacks also run off the main
         * thread.
         */
        @JavascriptInterface
        fun ziguanWarningLetterCancel() {
            cancelCallback()
        }
        @JavascriptInterface
        fun ziguanWarningLetterConfirm() {
            confirmCallback()
        }
    }

}
