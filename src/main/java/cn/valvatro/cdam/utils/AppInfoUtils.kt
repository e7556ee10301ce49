/*
 * Reads the app's label from the package manager and its version name through AppUtils.
 */
package cn.valvatro.cdam.utils

import cn.valvatro.cdam.util.AppUtils
import cn.valvatro.cdam.util.UtilsSetting

/**
 * The installed app's name and version.
 */
object AppInfoUtils {

    fun appName(): String? = UtilsSetting.getApplication().let {
        // The label is turned into a plain String, dropping any styling.
        it.packageManager.getApplicationLabel(it.applicationInfo)?.toString()
    }

    fun appVersion(): String? = AppUtils.getAppVersionName()
}
