/*
 * Implemented by hosts that receive a fragment's id and extra.
 */
package cn.valvatro.cdam.interfaces

import cn.valvatro.cdam.helper.FragmentID

/**
 * @ Desc  Fragment回调
 */
interface FragmentCallback {
    fun onNextAction(fragmentId: FragmentID, extra: String? = null)
}
