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
        if (TextUtils.isEmpty(packageName)) {
            return null
        }
        return try {
            val pi =
                UtilsSetting.getApplication().packageManager.getPackageInfo(packageName, 0)
            pi?.versionName
        } catch (e: PackageManager.NameNotFoundException) {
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
            val pi =
                UtilsSetting.getApplication().packageManager.getPackageInfo(packageName, 0)
            pi?.versionCode!!
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
    }

    /**
     * App 是否在前台
     */
    fun isAppForeground(): Boolean {
        val am = UtilsSetting.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = am.runningAppProcesses
        if (info == null || info.size == 0) return false
        for (aInfo in info) {
            if (aInfo.importance ==
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            ) {
                return aInfo.processName == UtilsSetting.getApplication().packageName
            }
        }
        return false
    }

    fun getAppPackageName(): String {
        return UtilsSetting.getApplication().packageName
    }
}
