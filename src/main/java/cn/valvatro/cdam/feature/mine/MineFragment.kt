/*
 * Shows the user's page: it inflates the layout, fills the mobile label and wires its click
 * listeners through refreshUserInfo. Login state is read from UserRepository on every call, so the
 * label and navigation follow the current state. refreshUserInfo runs in both onViewCreated and
 * onStart, so on first display it runs twice. Each navigation entry goes through
 * startTargetActivity, which opens the screen when logged in and otherwise shows the login dialog.
 */
package cn.valvatro.cdam.feature.mine

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.feature.mine.order.MyOrderActivity
import cn.valvatro.cdam.feature.mine.position.MyPositionActivity
import cn.valvatro.cdam.feature.mine.setting.MySettingActivity
import cn.valvatro.cdam.helper.dialog.DialogHelper

class MineFragment : Fragment() {

    companion object {
        var TAG: String = javaClass.simpleName!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshUserInfo()
    }

    private fun refreshUserInfo() {
        if (!isLoggedIn()) {
            view!!.findViewById<TextView>(R.id.tv_avatar_mobile).text = resources.getText(R.string.setting_please_login)
        } else {
            // Show the mobile number with its middle digits masked
            val start = UserRepository.getCurrentUser()?.mobile!!.substring(0, 3)
            // The number needs at least 11 characters: "13812345678" gives start "138" and end
            // "5678", shown as "138****5678".
            val end = UserRepository.getCurrentUser()?.mobile!!.substring(7, 11)
            view!!.findViewById<TextView>(R.id.tv_avatar_mobile).text = "$start****$end"
        }

        // setOnClickListener replaces any earlier listener, so repeated refreshes leave one
        // listener per view.
        view!!.findViewById<TextView>(R.id.tv_setting).setOnClickListener {
            startTargetActivity(MySettingActivity::class.java)
        }

        view!!.findViewById<TextView>(R.id.tv_position).setOnClickListener {
            startTargetActivity(MyPositionActivity::class.java)
        }

        view!!.findViewById<TextView>(R.id.tv_order).setOnClickListener {
            startTargetActivity(MyOrderActivity::class.java)
        }

        view!!.findViewById<TextView>(R.id.tv_advisory).setOnClickListener {
            DialogHelper.telConsultation(activity!!).show()
        }

        // Tapping the avatar does something only when logged out; a logged-in tap is ignored.
        view!!.findViewById<View>(R.id.layout_avatar).setOnClickListener {
            if (!isLoggedIn()) {
                showLoginDialog()
            }
        }
    }

    /**
     * Login is checked at click time, not when the listener was set. Only the three listed classes
     * get set on the intent.
     */
    private fun startTargetActivity(targetActivity: Class<*>) {
        val intent = Intent()
        if (isLoggedIn()) {
            if (targetActivity == MySettingActivity::class.java) {
                intent.setClass(activity, MySettingActivity::class.java)
            } else if (targetActivity == MyPositionActivity::class.java) {
                intent.setClass(activity, MyPositionActivity::class.java)
            } else if (targetActivity == MyOrderActivity::class.java) {
                intent.setClass(activity, MyOrderActivity::class.java)
            }
            startActivity(intent)
        } else {
            showLoginDialog()
        }
    }

    override fun onStart() {
        // Refreshing here updates the label when the user comes back, for example after logging in
        // through the dialog.
        refreshUserInfo()
        super.onStart()
    }

    private fun isLoggedIn(): Boolean {
        return UserRepository.isLoggedIn()
    }

    private fun showLoginDialog() {
        DialogHelper.clearPatternAndLogin(activity!!).show()
    }
}
