/*
 * Process-wide singleton that keeps the Application and registers lifecycle callbacks that track
 * activities from create to destroy. A stop while AppUtils.isAppForeground reports false, or the
 * destruction of MainActivity, marks the shared app state as background. The next resume reads
 * that mark to force the pattern lock check and refresh the token, then clears it. Each resume
 * also opens the /cdam/aid/net_error route when no network is available. init must run before
 * getApplication, getColor or getString, which throw otherwise.
 */
package cn.valvatro.cdam

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.feature.aid.NetErrorActivity
import cn.valvatro.cdam.feature.entrance.SplashActivity
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.feature.mine.setting.PatternLockActivity
import cn.valvatro.cdam.helper.PatternLockHelper
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.TokenHelper
import cn.valvatro.cdam.util.AppUtils
import cn.valvatro.cdam.util.NetworkUtils
import com.orhanobut.logger.Logger

/**
 * AppHelper
 */
@SuppressLint("StaticFieldLeak")
object AppHelper {
    private var application: Application? = null
    private val sActivityList: MutableList<Activity> = mutableListOf()
    /**
     * Compared by exact class, so subclasses of these screens still get the offline check. The
     * error screen is exempt here, so it does not open itself again.
     */
    private val sNetworkIrrelevantActivityList = listOf(
        SplashActivity::class,
        PatternLockActivity::class,
        NetErrorActivity::class
    )
    private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity?) {}

            override fun onActivityStarted(activity: Activity?) {}

            // The exit handling runs before removal: destroying MainActivity counts as leaving the
            // app, so the next resume asks for the pattern and refreshes the token.
            override fun onActivityDestroyed(activity: Activity?) {
                if (activity is MainActivity) {
                    onAppExit()
                }
                activity?.let { sActivityList.remove(it) }
            }

            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

            override fun onActivityStopped(activity: Activity?) {
                activity?.let { onActStopped(it) }
            }

            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                activity?.let { sActivityList.add(it) }
            }

            override fun onActivityResumed(activity: Activity?) {
                activity?.let { onActResumed(it) }
            }
        }

    /**
     * Throws NullPointerException until init has stored the application.
     */
    fun getApplication(): Application = application ?: throw NullPointerException("application")

    /**
     * 初始化
     */
    fun init(application: Application) {
        this.application = application
        this.application?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * 如果进入后台，需要刷新token
     */
    private fun onActStopped(activity: Activity) {
        // Stop fires for every activity, but only one seen while the app is not in the foreground
        // sets the mark.
        if (!AppUtils.isAppForeground()) {
            Logger.d("->App进入后台:${activity.javaClass.name}")
            UserRepository.getAppState().setBackground(true)
        }
    }

    /**
     * app退出
     */
    private fun onAppExit() {
        Logger.d("->App退出了")
        UserRepository.getAppState().setBackground(true)
    }

    /**
     * 启动/恢复页面，需要校验是否有网络
     */
    private fun onActResumed(activity: Activity) {
        // 网络探测
        if (!NetworkUtils.isNetworkAvailable(activity) && activity::class !in sNetworkIrrelevantActivityList) {
            RouteHelper.build("/cdam/aid/net_error").navigation()
        }
        // 图案锁
        val user = UserRepository.getUser()
        user?.let {
            val flagBefore = it.needShowPatternLock
            it.needShowPatternLock = it.needShowPatternLock || UserRepository.getAppState().isBackground() // app切到后台或退出，后续打开app需要先校验图案锁
            // Example: a logged-in user with a stored pattern returns from background to a
            // BaseActivity. The flag becomes true, the confirm dialog opens and the flag drops
            // back to false, so it equals flagBefore and nothing is saved.
            if (it.needShowPatternLock && it.isLogin()) {
                // 去校验
                if (!PatternLockHelper.isNoLock(activity)
                ) {
                    // Only a BaseActivity has the fragment manager used for the dialog; other
                    // activities keep the flag set. The first lockable screen takes the flag even
                    // without a pattern, so a pattern stored later is not asked for at once.
                    if (activity is BaseActivity) {
                        if (!it.patternLockCode.isNullOrEmpty()) PatternLockHelper.showConfirm(activity.supportFragmentManager)
                        it.needShowPatternLock = false
                    }
                }
            }
            // Saved when changed, so the flag, set or cleared, survives being read back from the
            // repository.
            if (it.needShowPatternLock != flagBefore) UserRepository.saveUser(it.mobile, it)
        }
        // 刷新token
        if (UserRepository.getAppState().isBackground()) {
            TokenHelper.refresh()
        }
        // Cleared on every resume, including when no user is stored.
        UserRepository.getAppState().setBackground(false)
    }

    /**
     * 获取颜色
     * @param colorId 颜色ID
     */
    fun getColor(@ColorRes colorId: Int): Int {
        return ContextCompat.getColor(getApplication(), colorId)
    }

    /**
     * 获取字符串
     * @param strId 字符串id
     */
    fun getString(@StringRes strId: Int): String {
        return getApplication().getString(strId)
    }
}
