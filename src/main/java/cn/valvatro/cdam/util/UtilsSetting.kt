/*
 * The single accessor the utils call to get the Application.
 */
package cn.valvatro.cdam.util

import android.app.Application
import cn.valvatro.cdam.AppHelper

/**
 * The application for the utils, which is AppHelper's.
 */
object UtilsSetting {

    fun getApplication(): Application = AppHelper.getApplication()
}
