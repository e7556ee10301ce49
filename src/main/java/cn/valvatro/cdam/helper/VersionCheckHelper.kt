/*
 * Asks the backend whether a newer app build exists and, if so, hands the version details to
 * AllenVersionChecker to show an upgrade dialog and download the APK. checkVersionAndHandleUpdate
 * sends a non-null result to toUpdate, which stores it in versionBean and builds the download
 * mission. checkPermissionAndRequest reads versionBean, so it depends on toUpdate having run
 * first. checkVersion only reports whether an update exists. APKs go to a per-package Versions
 * folder in app storage.
 */
package cn.valvatro.cdam.helper

import android.app.Activity
import android.os.Environment
import android.util.Log
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.VersionBean
import cn.valvatro.cdam.helper.enums.VersionUpdate
import cn.valvatro.cdam.util.AppUtils
import cn.valvatro.cdam.util.ToastHelper
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import io.reactivex.disposables.Disposable
import java.io.File

class VersionCheckHelper(val activity: Activity) {

    private lateinit var builder: DownloadBuilder
    private lateinit var versionBean: VersionBean

    /**
     * Returns the Disposable so the caller can cancel the check. onCheckTerminate runs after
     * success or error, while handleCurrentVersion runs only when the response carries no data,
     * meaning the app is current.
     */
    fun checkVersionAndHandleUpdate(handleCurrentVersion: () -> Unit = {}, onCheckTerminate: () -> Unit = {}): Disposable {
        return NetApi.checkVersion("5000002", "android")
                .doOnTerminate { onCheckTerminate() }
                .subscribe({
                    if (it.data == null) {
                        handleCurrentVersion()
                    } else {
                        toUpdate(it.data!!)
                    }
                }, { ToastHelper.showToast(it.message!!) })
    }

    /**
     *
     * for checking new version only
     *
     * @param onCheckTerminate true if there is new version else false
     */
    fun checkVersion(onCheckTerminate: (hasNewVersion: Boolean) -> Unit): Disposable {
        return NetApi.checkVersion("5000002", "android")
                .subscribe({
                    // A null data field means no newer version, and any non-null bean counts as an
                    // update.
                    onCheckTerminate(it.data != null)
                }, {
                    // On error the callback still fires, once, with false.
                    onCheckTerminate(false)
                    ToastHelper.showToast(it.message!!)
                })
    }

    private fun toUpdate(bean: VersionBean) {
        // Kept so that checkPermissionAndRequest, called later from the permission listener, can
        // read the update type.
        versionBean = bean

        val data = UIData.create()
                .setTitle(activity.getString(R.string.version_upgrade_prompt))
                .setContent(bean.description)
                .setDownloadUrl(bean.downloadUrl)
                .setNoPermissionListener {
                    Log.d("permission", "to check permission")
                    checkPermissionAndRequest()
                }

        builder = AllenVersionChecker
                .getInstance()
                .downloadOnly(data)
                .setDownloadAPKPath(getDownloadApkCachePath())

        // force must equal MANDATORY or OPTIONAL, and any other value throws before the mission
        // starts. For a mandatory update, the force-update listener closes the activity.
        when (bean.force) {
            VersionUpdate.MANDATORY.value ->
                builder.setForceUpdateListener { activity.finish() }
                        .setForceRedownload(true)
                        .excuteMission(activity)
            VersionUpdate.OPTIONAL.value ->
                builder.setForceRedownload(true)
                        .excuteMission(activity)
            else -> throw IllegalArgumentException("unknown update type: ${bean.force}")
        }
    }

    /**
     * Runs when the download lacks permission. A mandatory update closes the activity, an optional
     * one leaves it open, and the toast shows in both cases.
     */
    private fun checkPermissionAndRequest() {
        when (versionBean.force) {
            VersionUpdate.MANDATORY.value -> activity.finish()
            VersionUpdate.OPTIONAL.value -> {
                // an optional update can simply be skipped
            }
            else -> throw IllegalArgumentException("unknown update type: ${versionBean.force}")
        }
        ToastHelper.showToast(R.string.permission_denied_this_time_for_update_apk)
    }

    private fun getDownloadApkCachePath(): String {
        val DOWNLOAD_LOCAL_DIR = "/" + AppUtils.getAppPackageName() + "/Versions/"
        // The external app files dir is used only when media is mounted and the call returns
        // non-null; otherwise filesDir is used.
        val baseDir = (if (checkSDCard()) activity.getExternalFilesDir(null) else null) ?: activity.filesDir
        // For example, base "/x/files" and package "a.b" give "/x/files/a.b/Versions/".
        val localPath = baseDir.path + DOWNLOAD_LOCAL_DIR
        val localDir = File(localPath)
        // mkdirs also creates any missing parent folders.
        if (!localDir.exists()) {
            localDir.mkdirs()
        }
        return localPath
    }

    private fun checkSDCard(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
}
