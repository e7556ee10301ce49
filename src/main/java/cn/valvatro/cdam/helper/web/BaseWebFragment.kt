/*
 * Hosts a WebView inside a fragment. The view is inflated, passed to WebFragmentFactory for setup,
 * given a chrome client, and then loaded with the target stored in the fragment's arguments. The
 * WebView is resumed, paused and destroyed along with the fragment, and any non-empty page title
 * the chrome client reports becomes the host activity's title.
 */
package cn.valvatro.cdam.helper.web

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseFragment
import cn.valvatro.cdam.util.ToastHelper
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.fragment_base_web.*

abstract class BaseWebFragment : BaseFragment() {
    companion object {
        val TAG: String = javaClass.simpleName
    }

    // Public so that a host activity can check the page history. It is assigned in onViewCreated,
    // so reading it before then throws.
    lateinit var wvWeb: WebView

    private val mChromeClient = BaseWebChromeClient()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_base_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wvWeb = wv_web
        WebFragmentFactory.initWebView(context!!, wvWeb, ll_web_loading)
        wvWeb.webChromeClient = mChromeClient
        // Both keys must be present. If either is missing, an error toast is shown and the WebView
        // stays set up but empty.
        val targetType = arguments?.getString("target_type")
        val targetData = arguments?.getString("target_data")
        if (targetType == null || targetData == null) {
            ToastHelper.show(R.string.error_get_data_failed)
            return
        }
        WebFragmentFactory.loadTarget(wvWeb, targetType, targetData)
    }

    override fun onResume() {
        wv_web.onResume()
        super.onResume()
    }

    override fun onPause() {
        wv_web.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Destroyed before the superclass tears down the view.
        wv_web.destroy()
        super.onDestroyView()
    }

    inner class BaseWebChromeClient: WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            Logger.d("title->$title")
            // Null or empty titles are skipped, so the activity keeps its previous title.
            if (!TextUtils.isEmpty(title)) {
                activity?.title = title
            }
        }
    }
}
