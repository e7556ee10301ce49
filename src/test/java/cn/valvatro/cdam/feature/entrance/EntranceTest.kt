/*
 * Follows the app's entry. A first splash launch shows a three-page guide, and clicking the
 * current page finishes the splash and starts main. Main has four tabs and shows the protocol
 * dialog. A second splash launch in the same test finishes at once and starts main, so the
 * first-launch state must persist between activities.
 */
package cn.valvatro.cdam.feature.entrance

import android.support.v4.view.ViewPager
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.feature.main.MainActivity
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class EntranceTest : AppTest() {

    @Test
    fun firstStartShowsGuideThenMainScreenLaterStartGoesStraightToMain() {
        val splash = launch(SplashActivity::class.java).get()
        val pager = splash.findViewById<ViewPager>(R.id.vp_guide)
        assertEquals(3, pager.adapter!!.count)

        // This clicks the page at the current position, the first one, since the pager starts
        // there.
        pager.getChildAt(pager.currentItem).performClick()
        settle()
        assertTrue(splash.isFinishing)
        val main = open(MainActivity::class.java).get()
        val tabs = main.findViewById<BottomNavigationViewEx>(R.id.bnv_navigation).menu
        assertEquals(listOf("首页", "私募学堂", "咨询", "我的"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(main.getString(R.string.helpers_protocol_title) in texts(dialog.window!!.decorView))

        // The application is the same, so what the first launch stored makes this launch skip the
        // guide.
        val later = launch(SplashActivity::class.java).get()
        assertTrue(later.isFinishing)
        nextStarted(MainActivity::class.java)
    }
}
