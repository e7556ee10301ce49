/*
 * Hosts PatternLockFragment to set or cancel the user's pattern lock. The mode comes from the
 * "action" intent extra. The fragment reports back through FragmentCallback, and the activity then
 * updates the stored user's patternLockCode and finishes.
 */
package cn.valvatro.cdam.feature.mine.setting

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.feature.auth.PatternLockFragment
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.interfaces.FragmentCallback

class PatternLockActivity : BaseActivity(), FragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plock)

        initView()

    }

    private fun initView() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        //判断获取启动该act的是 设置锁or取消锁操作
        val action = getAction()
        // The fragment receives the action and the stored pattern code, which is null when there
        // is no user.
        fragmentTransaction.add(
            R.id.fl_content,
            PatternLockFragment.getInstance(action, UserRepository.getUser()?.patternLockCode),
            getString(R.string.pattern_lock_setting)
        )
        fragmentTransaction.commit()
    }

    private fun getAction(): String {
        return intent.getStringExtra("action")
    }

    override fun onNextAction(fragmentId: FragmentID, extra: String?) {
        // "action_confirm" clears the code to an empty string. Any other fragment id or action
        // stores extra, which may be null, as the new code. Both branches need a stored user and
        // save it under its mobile.
        if (fragmentId == FragmentID.PATTERN_LOCK && getAction() == "action_confirm") {
            //cancel pl
            UserRepository.getUser()!!.apply {
                this.patternLockCode = ""
                UserRepository.saveUser(this.mobile, this)
            }
        } else {
            UserRepository.getUser()!!.apply {
                this.patternLockCode = extra
                UserRepository.saveUser(this.mobile, this)
            }
        }
        // The activity closes after either branch saves.
        finish()
    }
}
