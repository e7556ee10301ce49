/*
 * Shows a WebView's full-screen custom view inside fullScreenContainer and restores the normal
 * layout afterwards. The WebView must use fullScreenClient for this to work. On show, the activity
 * is switched to landscape, its toolbar and the portraitViews are hidden, and the view is added to
 * the container. On hide, these steps are reversed and the WebView's stored callback is notified.
 * The shared customView field tracks whether a view is on screen: isFullScreen reads it, and
 * exitFullScreen goes through the same hide path.
 */
package cn.valvatro.cdam.helper.web

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

import cn.valvatro.cdam.base.BaseActivity

class WebViewFullScreenHelper(private val activity: BaseActivity, private val portraitViews: List<View>, private val fullScreenContainer: ViewGroup) {

    /**
     * Set only while a custom view is attached to fullScreenContainer, and cleared when it is
     * removed.
     */
    private var customView: View? = null

    val fullScreenClient by lazy {
        FullScreenWebChromeClient()
    }

    fun isFullScreen(): Boolean {
        return customView != null
    }

    /**
     * Safe to call at any time, since onHideCustomView returns early when no view is shown.
     */
    fun exitFullScreen() {
        fullScreenClient.onHideCustomView()
    }

    inner class FullScreenWebChromeClient : WebChromeClient() {

        private var customViewCallback: CustomViewCallback? = null

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            activity.setToolbarVisible(false)
            portraitViews.forEach {
                it.visibility = View.GONE
            }
            // A second show request is refused by telling its callback the view is already hidden.
            // The orientation and visibility changes above still run in this case.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }
            fullScreenContainer.addView(view)
            customView = view
            customViewCallback = callback
            fullScreenContainer.visibility = View.VISIBLE
        }

        override fun onHideCustomView() {
            if (customView == null) {
                return
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            customView?.visibility = View.GONE
            fullScreenContainer.removeView(customView)
            customView = null
            fullScreenContainer.visibility = View.GONE
            // customViewCallback is assigned together with customView, so after the null check
            // above it cannot be null here.
            customViewCallback!!.onCustomViewHidden()
            activity.setToolbarVisible(true)
            portraitViews.forEach {
                it.visibility = View.VISIBLE
            }
        }
    }
}
