/*
 * Routes a URL string to whatever app resolves its ACTION_VIEW intent.
 */
package cn.valvatro.cdam.helper.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.valvatro.cdam.R
import cn.valvatro.cdam.util.ToastHelper

/**
 * Opens a link in the app on the device that handles its scheme.
 */
object AppRouter {

    /**
     * Shows a toast instead when nothing on the device can open url.
     */
    fun open(activity: Activity, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // startActivity would throw ActivityNotFoundException when no app handles the link, so
        // resolveActivity is checked first and the toast is shown instead.
        if (intent.resolveActivity(activity.packageManager) == null) {
            ToastHelper.show(R.string.helpers_open_failed)
            return
        }
        activity.startActivity(intent)
    }
}
