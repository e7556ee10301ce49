// Stand-in for the unserved AllenVersionChecker library's DownloadBuilder: shows the update prompt
// and, when confirmed, downloads the APK into the given folder and opens the package installer.
package com.allenliu.versionchecklib.v2.builder

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URL

class DownloadBuilder(private val uiData: UIData) {
    private var apkPath: String? = null
    private var forceRedownload = false
    private var forceUpdateListener: (() -> Unit)? = null

    fun setDownloadAPKPath(path: String) = apply { apkPath = path }

    /** Re-downloads even when the APK is already in the folder. */
    fun setForceRedownload(force: Boolean) = apply { forceRedownload = force }

    /** Makes the update mandatory: the prompt cannot be dismissed, and cancel calls [listener]. */
    fun setForceUpdateListener(listener: () -> Unit) = apply { forceUpdateListener = listener }

    /** Shows the update prompt. */
    fun excuteMission(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(uiData.title)
            .setMessage(uiData.content)
            .setCancelable(forceUpdateListener == null)
            .setPositiveButton(android.R.string.ok) { _, _ -> download(context) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> forceUpdateListener?.invoke() }
            .show()
    }

    private fun download(context: Context) {
        val dir = File(apkPath ?: context.cacheDir.path)
        if (!(dir.isDirectory || dir.mkdirs()) || !dir.canWrite()) {
            uiData.noPermissionListener?.invoke()
            return
        }
        val url = uiData.downloadUrl
        val apk = File(dir, url?.let { Uri.parse(it).lastPathSegment } ?: "update.apk")
        val main = Handler(Looper.getMainLooper())
        // This stub downloads with no progress shown; the library shows a downloading dialog and a
        // notification while the APK comes in.
        Thread {
            try {
                if (forceRedownload || !apk.exists()) {
                    URL(url).openStream().use { input -> apk.outputStream().use { input.copyTo(it) } }
                }
                main.post { install(context, apk) }
            } catch (e: IOException) {
                Log.w("VersionChecker", "download of $url failed", e)
                apk.delete()
                // The prompt comes back so the user can try again (or cancel).
                main.post { excuteMission(context) }
            }
        }.start()
    }

    private fun install(context: Context, apk: File) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
