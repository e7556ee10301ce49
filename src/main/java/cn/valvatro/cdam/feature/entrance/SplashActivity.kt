package cn.valvatro.cdam.feature.entrance

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cn.valvatro.cdam.util.SPUtils
import com.alibaba.android.arouter.launcher.ARouter

/**
 * 启动页: the first start shows the guide, later starts go straight to the main screen.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its guide back from the fragment manager.
        if (savedInstanceState != null) return
        val prefs = SPUtils.getInstance(SP_NAME)
        if (prefs.getBoolean(KEY_GUIDE_SHOWN, false)) {
            ARouter.getInstance().build("/cdam/main").navigation()
            finish()
        } else {
            prefs.put(KEY_GUIDE_SHOWN, true)
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, GuideFragment())
                    .commit()
        }
    }

    companion object {
        private const val SP_NAME = "sp_entrance"
        private const val KEY_GUIDE_SHOWN = "guide_shown"
    }
}
