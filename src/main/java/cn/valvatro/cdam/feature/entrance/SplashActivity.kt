/*
 * Entry screen that routes on a stored flag. If the guide has been shown, it navigates to
 * /cdam/main through ARouter and finishes. Otherwise it sets the flag and puts GuideFragment into
 * the content area.
 */
package cn.valvatro.cdam.feature.entrance

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cn.valvatro.cdam.data.local.LocalSettings
import com.alibaba.android.arouter.launcher.ARouter

/**
 * 启动页: the first start shows the guide, later starts go straight to the main screen.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its guide back from the fragment manager.
        if (savedInstanceState != null) return
        if (LocalSettings.isGuideShown()) {
            ARouter.getInstance().build("/cdam/main").navigation()
            finish()
        } else {
            // The flag is set before the guide appears, so leaving partway through the guide still
            // skips it on the next start.
            LocalSettings.setGuideShown()
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, GuideFragment())
                    .commit()
        }
    }
}
