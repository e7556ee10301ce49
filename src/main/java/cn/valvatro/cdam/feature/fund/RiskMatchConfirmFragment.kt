/*
 * Shows a web page and, when its script calls ziguanNoticeLetterConfirm on the bridge object,
 * calls notifyActivityNext with no argument.
 */
package cn.valvatro.cdam.feature.fund

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.web.BaseWebFragment

class RiskMatchConfirmFragment : BaseWebFragment() {

    companion object {
        val TAG: String = javaClass.simpleName!!
    }

    override fun getFragmentID() = FragmentID.RISK_MATCH_CONFIRM

    /**
     * Needs a WebView with id wv_web in the inflated layout; a missing view throws here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<WebView>(R.id.wv_web)
            .addJavascriptInterface(WebJSInterface {
                notifyActivityNext()
            }, "AndroidJSPlugin");
    }

    // Exposed to the page's JavaScript as "AndroidJSPlugin"
    inner class WebJSInterface(private val callback: () -> Unit) {
        /**
         * Page script runs this on a WebView thread, not the main thread.
         */
        @JavascriptInterface
        fun ziguanNoticeLetterConfirm() {
            callback()
        }
    }
}
