/*
 * Supplies the main menu resource and the navigation entries that MainActivity looks up by menu
 * id, each pairing an id with a fragment and a title.
 */
package cn.valvatro.cdam.feature.main

import android.app.Activity
import cn.valvatro.cdam.R
import cn.valvatro.cdam.feature.home.HomeFragment
import cn.valvatro.cdam.feature.mine.MineFragment
import cn.valvatro.cdam.feature.video.VideoFragment

class MainHelper(val activity: Activity) {
    val navigationMenuResId: Int = R.menu.main

    /**
     * Built once on first access, so each fragment instance is reused whenever its tab is selected
     * again.
     */
    val items: List<MainItemModel> by lazy {
        listOf(
            MainItemModel(R.id.main_home, HomeFragment(), activity.getString(R.string.main_home)),
            MainItemModel(R.id.main_video, VideoFragment(), activity.getString(R.string.video_private_school)),
            MainItemModel(R.id.main_advisory, AdvisoryFragment(), activity.getString(R.string.main_advisory)),
            MainItemModel(R.id.main_mine, MineFragment(), activity.getString(R.string.main_mine))
        )
    }
}
