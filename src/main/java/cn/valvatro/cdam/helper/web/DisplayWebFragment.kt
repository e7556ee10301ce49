/*
 * A concrete web fragment that identifies itself as the common display-web screen.
 */
package cn.valvatro.cdam.helper.web

import cn.valvatro.cdam.helper.FragmentID

/**展示网页 */
class DisplayWebFragment: BaseWebFragment() {
    override fun getFragmentID(): FragmentID {
        return FragmentID.COMMON_DISPLAY_WEB
    }
}
