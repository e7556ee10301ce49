package cn.valvatro.cdam.helper.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.web.DisplayWebActivity
import cn.valvatro.cdam.util.ToastHelper

/**
 * Opens a link: web addresses in the app's web page, any other scheme in the app that handles it.
 */
object AppRouter {

    /**
     * False, with a toast, when nothing on the device can open url.
     */
    fun open(activity: Activity, url: String): Boolean {
        val uri = Uri.parse(url)
        val intent = if (uri.scheme == "http" || uri.scheme == "https")
            Intent(activity, DisplayWebActivity::class.java).putExtra("web_url", url)
        else Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(activity.packageManager) == null) {
            ToastHelper.show(R.string.helpers_open_failed)
            return false
        }
        activity.startActivity(intent)
        return true
    }
}
