/*
 * Lets the page shown in this screen's WebView call into the app, so the page can open a
 * phone-consultation dialog through a bridge object registered after the base activity is created.
 */
package cn.valvatro.cdam.feature.home

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.BaseWebActivity

class BannerWebActivity : BaseWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wv = findViewById<WebView>(R.id.wv_web)
        //    js交互中，JS通过AndroidJSPlugin调用Android
        wv.addJavascriptInterface(WebJSInterface(), "AndroidJSPlugin")
    }
    inner class WebJSInterface{
        @JavascriptInterface
        fun ziguanCallForVIPSupport(){
            // Android calls JavaScript interface methods on a background thread, so the dialog is
            // built and shown on the UI thread.
            runOnUiThread { DialogHelper.telConsultation(this@BannerWebActivity).show() }
        }
    }
}
