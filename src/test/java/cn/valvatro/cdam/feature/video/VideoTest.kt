/*
 * Tests the main screen's video tab: the private-school and roadshow lists, paging by scrolling,
 * refresh and tab switches, the rules for which detail screen a tap opens, and the two detail
 * screens. videoTab sets main, and list, click, tap and dialogShows all read through it, so
 * videoTab must run first. titles reads items from the adapter and unwraps a header-wrapped one.
 * Server data is changed and read inside StubServer.sync.
 */
package cn.valvatro.cdam.feature.video

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.VideoLIstSingleModel
import cn.valvatro.cdam.data.model.VideoModel
import cn.valvatro.cdam.feature.certification.InvestorCertModificationActivity
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.stub.StubServer
import cn.valvatro.cdam.stub.Video
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoTest : AppTest() {

    /**
     * Reading it before videoTab throws UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Looks the ListView up on every access, so it always follows the activity main holds now.
     */
    private val list get() = main.get().findViewById<ListView>(R.id.lv_video)

    private fun videoTab() {
        main = launch(MainActivity::class.java)
        main.get().findViewById<BottomNavigationViewEx>(R.id.bnv_navigation).selectedItemId = R.id.main_video
        settle()
    }

    private fun click(id: Int) = main.get().findViewById<View>(id).performClick().also { settle() }

    private fun titles(): List<String> {
        // A ListView with header or footer views wraps its adapter, so the wrapped one is used to
        // count only video rows.
        val a = (list.adapter as? HeaderViewListAdapter)?.wrappedAdapter ?: list.adapter
        return (0 until a.count).map { (a.getItem(it) as VideoLIstSingleModel).title }
    }

    /** Scrolls the list to its end and lets it rest there, as a user's fling does. */
    private fun scrollToEnd() {
        // After jumping to the last row the idle state is sent straight to the list's scroll
        // listener, and that is what makes it load the next page.
        list.setSelection(list.count - 1)
        settle()
        shadowOf(list).onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        settle()
    }

    private fun tap(row: Int) = list.performItemClick(null, row, row.toLong()).also { settle() }

    private fun dialogShows(res: Int) = main.get().getString(res).let {
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue("$it in $shown", it in shown)
    }

    private fun clickInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick().also { settle() }

    /**
     * Formats a millisecond string as yyyy-MM-dd in the default time zone, the same way the detail
     * screen shows publish dates.
     */
    private fun day(millis: String) = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis.toLong()))

    @Test
    fun videoListsPageByCursorSwitchTabsRefreshAndReload() {
        videoTab()
        // The first page has 20 videos; scrolling to the end loads 4 more, and a further scroll
        // adds nothing, so the list ends at 24.
        assertEquals(20, titles().size)
        assertEquals("私塾课第1讲：认识私募基金", titles()[0])
        scrollToEnd()
        assertEquals(24, titles().size)
        scrollToEnd()
        assertEquals(24, titles().size)

        // Clicked without settling, so the no-data view can be seen before the roadshow list
        // arrives.
        main.get().findViewById<View>(R.id.road_show).performClick()
        val noData = main.get().findViewById<View>(R.id.ll_nodata)
        assertEquals(View.VISIBLE, noData.visibility)
        settle()
        assertEquals(View.GONE, noData.visibility)
        assertEquals(listOf("稳健增利1号产品路演", "量化对冲3号产品路演", "价值成长5号产品路演", "宏观配置7号产品路演"), titles())

        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection, since no getter exposes it.
        val srv = main.get().findViewById<SwipeRefreshLayout>(R.id.srv_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srv)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refresh empties the list at once; it fills again only after settle.
        assertEquals(0, titles().size)
        settle()
        assertEquals(4, titles().size)
        // Resuming the activity keeps the four rows without loading them a second time.
        main.pause().resume()
        settle()
        assertEquals(4, titles().size)

        click(R.id.private_school)
        assertEquals("私塾课第1讲：认识私募基金", titles()[0])

        val tabs = main.get().findViewById<BottomNavigationViewEx>(R.id.bnv_navigation)
        // Leaving the tab and coming back resets it to the private-school list's first page.
        tabs.selectedItemId = R.id.main_home
        settle()
        tabs.selectedItemId = R.id.main_video
        settle()
        assertEquals(20, titles().size)
    }

    @Test
    fun roadshowLoadsMoreFromTheNextCursorAndAnEmptyLastPageKeepsTheList() {
        StubServer.sync {
            // Keeps videos with id above 4 and adds 21 product videos with ids 201 to 221.
            videos = videos.filter { it.id > 4 } + (1..21L).map {
                Video(200 + it, "product", VideoModel(null, "路演$it", "王磊", null, "0", "60分钟", null, "r$it"))
            }
        }
        videoTab()
        scrollToEnd()
        // After the filter the private-school list is exactly one page, so scrolling to its end
        // adds nothing.
        assertEquals(20, titles().size)
        click(R.id.road_show)
        scrollToEnd()
        // The roadshow list's second page holds the last five added videos, loaded from the next
        // cursor.
        assertEquals((17..21).map { "路演$it" }, titles().drop(20))
    }

    @Test
    fun openingAVideoDependsOnTypeLoginAndRiskMatch() {
        videoTab()
        // A private-school video opens without a login, passing its id 1.
        tap(0)
        assertEquals(1L, nextStarted(VideoDetailOfPrivateActivity::class.java).getLongExtra("video_id", -1))

        click(R.id.road_show)
        tap(0)
        // Roadshow videos ask for a login first, and after certify(null) they ask for a risk
        // evaluation.
        dialogShows(R.string.auth_to_login_prompt)
        certify(null)
        tap(0)
        dialogShows(R.string.helpers_cert_risk_prompt)

        await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "B")))
        // With risk answer B, row 1 shows the tolerance dialog: left opens the video (id 102),
        // right opens the certification change screen, while row 0 (id 101) opens at once.
        tap(1)
        dialogShows(R.string.cert_risk_tolerance_prompt_content)
        clickInDialog(R.id.btn_dialog_left)
        assertEquals(102L, nextStarted(VideoDetailOfProductActivity::class.java).getLongExtra("video_id", -1))
        clickInDialog(R.id.btn_dialog_right)
        nextStarted(InvestorCertModificationActivity::class.java)
        tap(0)
        assertEquals(101L, nextStarted(VideoDetailOfProductActivity::class.java).getLongExtra("video_id", -1))
    }

    @Test
    fun privateVideoDetailShowsTheVideoRemindsOffWifiAndLeavesFullScreenFirst() {
        videoTab()
        tap(0)
        val detail = open(VideoDetailOfPrivateActivity::class.java).get()
        val video = StubServer.sync { video(1).model }
        assertTrue(texts(detail.findViewById(R.id.sv_video_portrait))
                .containsAll(listOf(video.title, day(video.publishDate), video.speaker, video.videoLength)))
        val web = detail.findViewById<WebView>(R.id.wv_video_portrait)
        assertEquals(H5UrlBuilder.getVideoUrl("study-1"), shadowOf(web).lastLoadedUrl)
        // This test sets no Wi-Fi network, and the Wi-Fi reminder dialog must be showing.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && detail.getString(R.string.video_wifi_reminder) in texts(it.window!!.decorView) })

        var hidden = false
        // Entering full screen hides the portrait view; the first back press calls the callback
        // and restores it without finishing, and only a later back finishes the screen.
        shadowOf(web).webChromeClient.onShowCustomView(View(detail), WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(View.GONE, detail.findViewById<View>(R.id.sv_video_portrait).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.video_fullscreen).visibility)
        detail.onBackPressed()
        assertTrue(hidden)
        assertFalse(detail.isFinishing)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.sv_video_portrait).visibility)

        detail.findViewById<View>(R.id.include_tel_consultation).performClick()
        assertTrue("021-00000000" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        detail.onBackPressed()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun roadshowDetailOnWifiShowsPasswordAndAddressAndAppointsThePlanner() {
        certify("E")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A connected Wi-Fi network is set, so the roadshow detail must show no Wi-Fi reminder.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        videoTab()
        click(R.id.road_show)
        tap(0)
        val detail = open(VideoDetailOfProductActivity::class.java).get()
        val video = StubServer.sync { video(101).model }
        // A roadshow detail also shows the video password and the address.
        assertTrue(texts(detail.findViewById(R.id.sv_video_portrait)).containsAll(listOf(video.title, video.videoPassword,
                video.position, day(video.publishDate), video.speaker, video.videoLength)))
        assertEquals(H5UrlBuilder.getVideoUrl("roadshow-1"), shadowOf(detail.findViewById<WebView>(R.id.wv_video_portrait)).lastLoadedUrl)
        assertFalse(ShadowDialog.getShownDialogs().any { detail.getString(R.string.video_wifi_reminder) in texts(it.window!!.decorView) })

        detail.findViewById<View>(R.id.btn_appointment_financial_planner).performClick()
        dialogShows(R.string.video_appointment_call_back_soon)
        clickInDialog(R.id.btn_dialog_confirm)
        assertEquals(detail.getString(R.string.video_appointment_success), ShadowToast.getTextOfLatestToast())
        // Confirming the appointment stores video 1 in the account's appointments and toasts
        // success.
        assertEquals(setOf(1L), StubServer.sync { accounts[MOBILE]!!.appointments })
    }
}
