/*
 * Every overload ends in show(CharSequence), which builds a short toast; the resource-id versions
 * resolve the string through AppHelper first.
 */
package cn.valvatro.cdam.util

import android.support.annotation.StringRes
import android.widget.Toast
import cn.valvatro.cdam.AppHelper

/**
 * Short toasts on the application context, so they outlive the screen that shows them.
 */
object ToastHelper {

    fun show(text: CharSequence) {
        Toast.makeText(AppHelper.getApplication(), text, Toast.LENGTH_SHORT).show()
    }

    fun show(@StringRes resId: Int) = show(AppHelper.getString(resId))

    /**
     * showToast, showMessage and showToastRes are aliases of show and behave exactly the same.
     */
    fun showToast(text: CharSequence) = show(text)

    fun showToast(@StringRes resId: Int) = show(resId)

    fun showMessage(text: CharSequence) = show(text)

    fun showMessage(@StringRes resId: Int) = show(resId)

    fun showToastRes(@StringRes resId: Int) = show(resId)
}
