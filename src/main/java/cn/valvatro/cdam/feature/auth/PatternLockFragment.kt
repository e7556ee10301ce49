/*
 * Drives a pattern-lock screen whose flow is picked by the "action" argument: confirm a drawn
 * pattern against a stored one, initialize a new pattern by drawing it twice, or modify by drawing
 * the old, the new, then the new again. Each finished drawing arrives from RxPatternLockView's
 * completion stream and becomes a string. Strings shorter than 4 characters are rejected; the rest
 * go through onCompleted to the flow handler for the action. The size of the patterns list is the
 * current step. The renew button clears that list to restart, and successful flows report through
 * notifyActivityNext.
 */
package cn.valvatro.cdam.feature.auth

import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.annotation.StringRes
import android.support.annotation.StyleRes
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.valvatro.cdam.AppHelper
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseFragment
import cn.valvatro.cdam.interfaces.FragmentCallback
import cn.valvatro.cdam.feature.mine.setting.PatternLockActivity
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper

import com.andrognito.patternlockview.utils.PatternLockUtils
import com.andrognito.rxpatternlockview.RxPatternLockView
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.fragment_pattern_lock.*

/**
 * 手势锁
 *
 * 1. 初始化
 *  步骤：1) 输入手势密码; 2）再次输入确认;
 *
 *  -----------------------------------
 *  1) 输入手势密码
 *      1) 若第二次输入一致则会完成操作; 2) 若输入不一致，提示设置错误，跳转第二次输入;
 *  2) 再次输入确认
 *      重复第一次输入.
 *
 *  -------------------------------------
 * 2. 单确认
 *
 * 3. 更新
 *  步骤：1） 单确认; 2) 新密码输入; 3）再次输入确认
 *
 *  ------------------------------------
 *  1) 单确认
 *  2) 新密码输入
 *  3) 再次输入确认
 *      1)若一致，提示修改成功;
 * 4. 安全退出登录
 */
class PatternLockFragment : BaseFragment() {

    companion object {

        /**
         * The literal keys and action values used in getInstance, onViewCreated, initMessageText
         * and onCompleted are the same strings as these constants, so renaming a constant alone
         * does not change what the code reads.
         */
        const val ACTION = "action"
        const val ACTION_CONFIRM = "action_confirm"
        const val ACTION_INITIALIZATION = "action_initialization"
        const val ACTION_MODIFICATION = "action_modification"
        const val PATTERN_CODE = "pattern_code"

        val TAG: String = PatternLockFragment::class.java.simpleName!!

        /**
         * 创建实例
         *
         * @param action action[确认/初始化/更新]
         * @param currPatternCode 当前手势密码[确认时]
         * @param style [可空]主题.{是否全屏显示}
         */
        fun getInstance(
            action: String,
            currPatternCode: String? = null,
            @StyleRes style: Int? = null
        ): PatternLockFragment {
            // pattern_code is only stored when given, so without it getString returns null in
            // onViewCreated and no drawn string can equal currPattern.
            val args = Bundle()
            args.putString("action", action)
            currPatternCode?.let {
                args.putString("pattern_code", currPatternCode)
            }
            val fragment = PatternLockFragment()
            fragment.arguments = args
            // A theme is applied only when passed, with STYLE_NORMAL; otherwise the default dialog
            // style is left as it is.
            style?.let {
                fragment.setStyle(DialogFragment.STYLE_NORMAL, it)
            }
            return fragment
        }

    }

    override fun getFragmentID() = FragmentID.PATTERN_LOCK

    // Holds the drawings accepted so far in the current flow; its size selects the branch in
    // onModify and onInitialize.
    private val patterns = arrayListOf<String>()
    // Activities named here are also finished when the user chooses to log in again from the
    // forget dialog.
    private val toLoginAndFinishActs = listOf(
        PatternLockActivity::class.java.name
    )
    // The initial empty string is always replaced in onViewCreated by the argument value, which
    // may be null.
    private var currPattern: String? = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pattern_lock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resetting here makes a recreated view restart its flow at step 0.
        patterns.clear()
        currPattern = arguments!!.getString("pattern_code")
        // Starts hidden; onInitialize shows it after the first drawing. A click sets it INVISIBLE
        // rather than GONE, so it keeps its layout space, and restores the first prompt.
        btn_pattern_renew.visibility = View.GONE
        btn_pattern_renew.setOnClickListener {
            patterns.clear()
            it.visibility = View.INVISIBLE
            initMessageText()
        }

        initMessageText()
        // Only the confirm flow shows the forget button. An action outside the three known ones
        // throws here before any drawing is handled.
        when (arguments!!.getString("action")) {
            "action_modification" -> {
                btn_pattern_forget.setOnClickListener(null)
                btn_pattern_forget.visibility = View.GONE
            }
            "action_confirm" -> {
                btn_pattern_forget.visibility = View.VISIBLE
                btn_pattern_forget.setOnClickListener {
                    DialogHelper.chooseWithNoTitle(
                        activity!!,
                        activity!!.getString(R.string.auth_pattern_clear_and_login),
                        activity!!.getString(R.string.common_cancel),
                        activity!!.getString(R.string.auth_pattern_login_again),
                        { it.dismiss() },
                        {
                            // 1) 登录页
                            RouteHelper.toLogin()
                            // 2) 关闭当前
                            dismiss()
                            // The activity is finished only if its class name is in
                            // toLoginAndFinishActs; other hosts stay open behind the login page.
                            if (toLoginAndFinishActs.contains(activity!!.javaClass.name)) {
                                // 3) 关闭 Activity
                                activity!!.finish()
                            }
                        }
                    ).show()
                }
            }
            "action_initialization" -> {
                btn_pattern_forget.setOnClickListener(null)
                btn_pattern_forget.visibility = View.GONE
            }
            else -> throw IllegalArgumentException("unknown action: ${arguments!!.getString("action")}")
        }

        RxPatternLockView.patternComplete(plv_lock)
            .subscribe {
                // For example, a three-character result is rejected with the too-short message and
                // never reaches onCompleted, so the step does not advance.
                val drawnPattern = PatternLockUtils.patternToString(plv_lock, it?.pattern)
                Logger.d("lock-completed")
                if (drawnPattern.length < 4) {
                    updateErr(R.string.pattern_lock_error_too_short)
                    // The forget button turns red here in every flow, including those where it is
                    // GONE.
                    btn_pattern_forget.setTextColor(AppHelper.getColor(R.color.font_red))
                } else {
                    onCompleted(drawnPattern)
                }
                // The drawing is cleared after every completion, whether it was accepted or
                // rejected.
                plv_lock.clearPattern()
            }
    }

    // Sets the first prompt for the action. It is called at start and by the renew button after
    // patterns is emptied.
    private fun initMessageText() {
        val messageText = tv_pattern_message
        when (arguments!!.getString("action")) {
            "action_modification" -> messageText.text = getString(R.string.pattern_lock_input_old)
            "action_initialization" -> messageText.text = getString(R.string.pattern_lock_input_new)
            "action_confirm" -> {
                messageText.text = getString(R.string.pattern_lock_input)
            }
            else -> throw IllegalArgumentException("unknown action: ${arguments!!.getString("action")}")
        }
    }

    private fun onCompleted(pattern: String) {
        // Unknown actions fall through silently here, since onViewCreated already threw for them.
        when (arguments!!.getString("action")) {
            "action_modification" -> onModify(pattern)
            "action_initialization" -> onInitialize(pattern)
            "action_confirm" -> onConfirm(pattern)
        }
    }

    /**
     * #####
     *
     * 三次输入:
     * 1) 输入旧密码，与 currentPattern 比较;
     *   1） 错误
     *      1) 设置错误，跳转1)
     *   2） 正确
     *      1) 跳转 2)
     * 2) 设置新密码
     * 3) 再次输入（一致性）
     *   1) 一致
     *      1） 设置成功
     *   2） 不一致
     *      1) 设置错误，跳转3)
     *
     * ###########
     */
    private fun onModify(pattern: String) {
        // Example with currPattern "0124": drawing "0124" stores it, "3456" is stored as the new
        // pattern, then "3457" is inconsistent and the size stays 2, so the next drawing is
        // compared with "3456" again.
        when (patterns.size) {
            0 -> {
                // A wrong old pattern leaves the list empty, so the user keeps retrying step 0.
                if (pattern != currPattern) {
                    updateErr(R.string.pattern_lock_error)
                } else {
                    patterns.add(pattern)
                    updatePrompt(R.string.pattern_lock_input_new)
                }
            }
            // Any new pattern is accepted without comparing it to the old one.
            1 -> {
                patterns.add(pattern)
                updatePrompt(R.string.pattern_lock_input_again)
            }
            // patterns is not cleared after success, so a further drawing is checked against
            // patterns[1] again.
            2 -> {
                if (patterns[1] != pattern) {
                    updateErr(R.string.pattern_lock_error_inconsistent)
                } else {
                    updatePrompt(R.string.pattern_lock_modification_success)
                    // 设置成功后，通知 Activity
                    notifyActivityNext(pattern)
                }
            }
            else -> {
                updateErr(R.string.pattern_lock_error)
            }
        }
    }

    /**
     * ##########
     * 2次确认输入：
     * 1) 输入密码
     * 2) 再次输入(一致性）
     *   1）一致
     *      1） 密码设置成功
     *   2) 不一致
     *      1） 设置错误，跳转2)
     * ##########
     */
    private fun onInitialize(pattern: String) {
        when (patterns.size) {
            // The first drawing is always accepted and reveals the renew button so the user can
            // start over.
            0 -> {
                patterns.add(pattern)
                updatePrompt(R.string.pattern_lock_input_again)
                btn_pattern_renew.visibility = View.VISIBLE
            }
            1 -> {
                // A mismatch keeps the size at 1, so only the second drawing is repeated and
                // patterns[0] stays fixed.
                if (patterns[0] != pattern) {
                    updateErr(R.string.pattern_lock_error_inconsistent)
                } else {
                    updatePrompt(R.string.pattern_lock_initialization_success)
                    // 设置成功后，通知 Activity
                    notifyActivityNext(pattern)
                }
            }
            else -> {
                updateErr(R.string.pattern_lock_error)
            }
        }
    }

    /**
     * ########
     * 单输入确认
     * 1) 输入密码
     * 2) 与 currentPattern 比较
     *   1) 正确
     *      1) 设置成功
     *   2) 错误
     *      1) 设置错误，跳转 1)
     * ########
     */
    private fun onConfirm(pattern: String) {
        // Matches against the argument pattern. Callers that implement FragmentCallback receive
        // the action name, not the pattern.
        if (pattern == currPattern) {
            // 设置成功
            updatePrompt(R.string.pattern_lock_confirm_success)
            if (activity is FragmentCallback) {
                notifyActivityNext("action_confirm")
            }
            // 设置成功后，关闭界面
            dismiss()
        } else {
            updateErr(R.string.pattern_lock_error)
            btn_pattern_forget.setTextColor(AppHelper.getColor(R.color.font_red))
        }
    }

    // Errors are shown in red; updatePrompt uses the accent colour. Both replace the message text.
    private fun updateErr(@StringRes strId: Int) {
        updatePromptMessage(strId, R.color.font_red)
    }

    private fun updatePrompt(@StringRes strId: Int) {
        updatePromptMessage(strId, R.color.font_accent)
    }

    private fun updatePromptMessage(@StringRes strId: Int, @ColorRes colorId: Int) {
        val messageText = tv_pattern_message
        messageText.text = getString(strId)
        tv_pattern_message.setTextColor(AppHelper.getColor(colorId))
    }

    override fun onDestroyView() {
        // Only delegates to the superclass; no view state is released here.
        super.onDestroyView()
    }

}
