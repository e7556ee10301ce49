/*
 * Reads the app's package name, version name and version code from the package manager, and checks
 * whether the app's process is the one in the foreground. Every method goes through
 * UtilsSetting.getApplication() and fetches fresh data on each call, with nothing cached between
 * calls.
 */
package cn.valvatro.cdam.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

/**
 * app工具类
 */
object AppUtils {
    /**
     * 获取App版本名
     */
    fun getAppVersionName(): String? {
        val packageName = UtilsSetting.getApplication().packageName
        // An empty package name skips the lookup and yields null.
        if (TextUtils.isEmpty(packageName)) {
            return null
        }
        return try {
            // Flags 0 requests only the basic package info, which already carries the version
            // fields.
            val packageInfo =
                UtilsSetting.getApplication().packageManager.getPackageInfo(packageName, 0)
            packageInfo?.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that cannot be found is printed and reported as null rather than thrown.
            e.printStackTrace()
            null
        }
    }

    fun getAppVersionCode(): Int {
        val packageName = UtilsSetting.getApplication().packageName
        if (TextUtils.isEmpty(packageName)) {
            return 0
        }
        return try {
            val packageInfo =
                UtilsSetting.getApplication().packageManager.getPackageInfo(packageName, 0)
            packageInfo?.versionCode!!
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
    }

    /**
     * App 是否在前台
     */
    fun isAppForeground(): Boolean {
        val activityManager = UtilsSetting.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activityManager.runningAppProcesses
        // A null or empty process list counts as not in the foreground.
        if (processes == null || processes.size == 0) return false
        for (process in processes) {
            // The loop stops at the first process marked IMPORTANCE_FOREGROUND and returns whether
            // its name equals the package name, so later entries are never examined.
            if (process.importance ==
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            ) {
                return process.processName == UtilsSetting.getApplication().packageName
            }
        }
        return false
    }

    fun getAppPackageName(): String {
        return UtilsSetting.getApplication().packageName
    }
}
