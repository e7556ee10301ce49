/*
 * Host activity for a single web page. onCreate sets the layout and toolbar, has
 * WebFragmentFactory configure the WebView and its loading view, then loads the target named in
 * the intent extras. Back steps through the page history before leaving the screen, and the
 * WebView is destroyed together with the activity.
 */
package cn.valvatro.cdam.helper.web

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.util.ToastHelper
import kotlinx.android.synthetic.main.activity_webno_title.*

/**
 * A web page on its own screen, given as the "target_type" and "target_data" extras; the toolbar
 * shows the page's title. Subclasses find the WebView as wv_web after super.onCreate.
 */
open class BaseWebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webno_title)
        initToolbar(true)
        WebFragmentFactory.initWebView(this, wv_web, ll_web_loading)
        // Set after initWebView, which sets only the WebViewClient; this chrome client just
        // forwards page titles.
        wv_web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Null or empty titles are ignored, so the toolbar keeps its previous title.
                if (!TextUtils.isEmpty(title)) this@BaseWebActivity.title = title
            }
        }
        val targetType = intent.getStringExtra("target_type")
        val targetData = intent.getStringExtra("target_data")
        // Without both extras there is nothing to load, so the screen closes right after the
        // toast.
        if (targetType == null || targetData == null) {
            ToastHelper.show(R.string.error_get_url_failed)
            finish()
            return
        }
        WebFragmentFactory.loadTarget(wv_web, targetType, targetData)
    }

    // The toolbar's up arrow goes through onBackPressed, so it also steps back through page
    // history.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Back steps through the page history first.
    override fun onBackPressed() {
        if (wv_web.canGoBack()) {
            wv_web.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Releases the WebView when the activity goes away.
        wv_web.destroy()
        super.onDestroy()
    }
}
