/*
 * Shows a URL from the intent by putting a DisplayWebFragment in this activity. Back presses first
 * walk the fragment's web history and only then leave the activity.
 */
package cn.valvatro.cdam.helper.web

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.util.FragmentNavigator
import cn.valvatro.cdam.util.ToastHelper

/**展示网页用的页面 */
class DisplayWebActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_web)
        initToolbar(true)
        val url = intent.getStringExtra("web_url")
        val title = intent.getStringExtra("page_title")
        if (url.isNullOrEmpty()) {
            ToastHelper.show(R.string.error_get_url_failed)
            finish()
            return
        }
        // The fragment reads its load target from the arguments built here.
        val fragment = WebFragmentFactory.withArguments(DisplayWebFragment(), "target_type_url", url)
        navigateReplace(fragment, title, false)
    }

    /**
     * The toolbar's up arrow goes through the same history-aware back logic.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Only a web fragment whose WebView can go back consumes the press. Any other fragment, or a
     * page with no history, falls through to the default handling.
     */
    override fun onBackPressed() {
        val fragment = FragmentNavigator.currentFragment(supportFragmentManager)
        if (fragment is BaseWebFragment) {
            if (fragment.wvWeb.canGoBack()) {
                fragment.wvWeb.goBack()
                return
            }
        }
        super.onBackPressed()
    }
}
