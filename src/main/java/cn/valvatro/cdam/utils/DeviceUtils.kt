/*
 * Device checks. isRoot probes the common su paths, and uidWithSave returns an id kept in the
 * sp_device preferences.
 */
package cn.valvatro.cdam.utils

import android.provider.Settings
import cn.valvatro.cdam.util.SPUtils
import cn.valvatro.cdam.util.UtilsSetting
import java.io.File
import java.util.UUID

/**
 * Facts about the device.
 */
object DeviceUtils {

    /** True when an su binary is found in one of the usual places. */
    val isRoot: Boolean
        get() = listOf("/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/vendor/bin/", "/su/bin/")
                .any { File(it + "su").exists() }

    /**
     * The id of this device: made once from ANDROID_ID, or a random UUID where there is none, and
     * then kept in the preferences so it stays the same.
     */
    val uidWithSave: String
        get() {
            val prefs = SPUtils.getInstance("sp_device")
            // A stored uid is returned first, so an id is only created on the first read.
            prefs.getString("uid")?.let { return it }
            val androidId = Settings.Secure.getString(UtilsSetting.getApplication().contentResolver,
                    Settings.Secure.ANDROID_ID)
            // A null or empty ANDROID_ID falls back to a random UUID, which stays the same only
            // because it is saved on the next line.
            val uid = if (androidId.isNullOrEmpty()) UUID.randomUUID().toString() else androidId
            prefs.put("uid", uid)
            return uid
        }
}
