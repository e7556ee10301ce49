/*
 * Sends the user to this app's details page in the system settings.
 */
package cn.valvatro.cdam.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object AppSettingsHelper {

    /**
     * Opens the system page of this app, where its permissions are granted or revoked.
     */
    fun openAppSettings(activity: Activity) {
        // The package: URI built from this app's package name selects which app's details page
        // opens.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }
}
