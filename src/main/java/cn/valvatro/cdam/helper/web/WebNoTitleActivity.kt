/*
 * Opens a URL from the intent directly in this activity's own WebView with an empty title. Back
 * presses walk the page history before closing the activity.
 */
package cn.valvatro.cdam.helper.web

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.util.ToastHelper
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_webno_title.*

class WebNoTitleActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webno_title)
        initView()
    }

    private fun initView() {
        initToolbar(true)
        setTitle("")
        val url = intent.getStringExtra("web_url")
        if (url.isNullOrEmpty()) {
            ToastHelper.show(R.string.error_get_url_failed)
            finish()
            return
        }
        WebFragmentFactory.initWebView(this, wv_web, ll_web_loading)
        Logger.d("web url->$url")
        if (url.startsWith("http:") || url.startsWith("https:")) {
            wv_web.loadUrl(url)
        } else {
            wv_web.loadUrl("http://$url")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Leaves the activity only when the WebView has no earlier page to return to.
    override fun onBackPressed() {
        if (wv_web.canGoBack()) {
            wv_web.goBack()
            return
        }
        super.onBackPressed()
    }
}
