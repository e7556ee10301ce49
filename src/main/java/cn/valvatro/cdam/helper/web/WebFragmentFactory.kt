/*
 * Shared web helpers. initWebView configures any WebView the same way, and withArguments stores a
 * target in a fragment's arguments. loadTarget turns a target type and its data back into a page
 * load, and openWebPage starts DisplayWebActivity from the application context. A target travels
 * as two strings, a type and its data, and only TARGET_TYPE_URL is understood, so both sides must
 * use that constant.
 */
package cn.valvatro.cdam.helper.web

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.valvatro.cdam.AppHelper

/**
 * Web pages: WebView set-up, the arguments of a web fragment, and opening a page on its own screen.
 */
object WebFragmentFactory {

    /**
     * The default and only target type that loadTarget accepts.
     */
    private const val TARGET_TYPE_URL = "target_type_url"

    /**
     * Script and DOM storage on; loadingView shows while a page loads. Links with another scheme
     * than http(s) (tel:, mailto:...) go to the app that handles them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(context: Context, webView: WebView, loadingView: View) {
        // JavaScript and DOM storage are both off by default in a WebView, so pages that need them
        // are switched on here.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load http and https pages itself; every other
                // scheme is handed to the system.
                if (url.startsWith("http:") || url.startsWith("https:")) return false
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Shown at the start of each page load, including redirects and in-page
                // navigations.
                loadingView.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Hidden again when the WebView reports that the page has finished.
                loadingView.visibility = View.GONE
            }
        }
    }

    /**
     * Puts the page into the fragment's arguments as "target_type" and "target_data", where
     * BaseWebFragment reads it.
     */
    fun <T : Fragment> withArguments(fragment: T, targetType: String = TARGET_TYPE_URL, url: String): T {
        // Existing arguments are kept; only these two keys are added or overwritten.
        fragment.arguments = (fragment.arguments ?: Bundle()).apply {
            putString("target_type", targetType)
            putString("target_data", url)
        }
        return fragment
    }

    /**
     * Same as withArguments, but with the target type required.
     */
    fun <T : Fragment> withUrl(fragment: T, targetType: String, url: String) = withArguments(fragment, targetType, url)

    /**
     * Only URL targets exist; any other type throws.
     */
    fun loadTarget(webView: WebView, targetType: String, targetData: String) {
        // Example: ("target_type_url", an https address) loads that address. BaseWebActivity
        // passes its intent extras in here unchanged.
        when (targetType) {
            TARGET_TYPE_URL -> webView.loadUrl(targetData)
            else -> throw IllegalArgumentException("unknown target type -> $targetType")
        }
    }

    /**
     * Opens url on a DisplayWebActivity titled title.
     */
    fun openWebPage(url: String, title: String?) {
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from it.
        val app = AppHelper.getApplication()
        app.startActivity(Intent(app, DisplayWebActivity::class.java)
            .putExtra("web_url", url)
            .putExtra("page_title", title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Same as openWebPage.
     */
    fun openPage(url: String, title: String?) = openWebPage(url, title)
}
