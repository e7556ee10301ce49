/*
 * Dialog fragment base whose subclasses report an id. notifyActivityNext forwards it, with an
 * optional extra, to the host, and throws IllegalArgumentException unless the host implements
 * FragmentCallback.
 */
package cn.valvatro.cdam.base

import android.support.v4.app.DialogFragment
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.interfaces.FragmentCallback

/**
 * BaseFragment
 */
abstract class BaseFragment : DialogFragment() {

    abstract fun getFragmentID(): FragmentID

    /**
     * 通知Activity跳转到下一个页面
     */
    fun notifyActivityNext(extra: String? = null) {
        if (activity !is FragmentCallback) {
            throw IllegalArgumentException("activity is not FragmentCallback")
        }
        (activity as FragmentCallback).onNextAction(getFragmentID(), extra)
    }
}
