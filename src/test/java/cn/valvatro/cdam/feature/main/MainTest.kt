/*
 * Exercises MainActivity. It covers the bottom tabs and the fragment and toolbar each one shows,
 * and the advisory tab that only opens a call dialog. It checks that the selected tab survives
 * recreation, the first-run protocol dialog, and update prompts driven by StubServer versions. It
 * also covers the notification menu item, the pattern lock asked when the app is returned to after
 * exit, and token refresh near expiry. The private extension helpers find the tab bar, the toolbar
 * and the fragment in the container; tap() clicks a tab and settles before the caller asserts.
 */
package cn.valvatro.cdam.feature.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.LocalSettings
import cn.valvatro.cdam.feature.auth.PatternLockFragment
import cn.valvatro.cdam.feature.entrance.SplashActivity
import cn.valvatro.cdam.feature.home.HomeFragment
import cn.valvatro.cdam.feature.mine.message.MessageCenterActivity
import cn.valvatro.cdam.feature.video.VideoFragment
import cn.valvatro.cdam.helper.TokenHelper
import cn.valvatro.cdam.stub.StubServer
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainTest : AppTest() {

    private fun MainActivity.tabs() = findViewById<BottomNavigationViewEx>(R.id.bnv_navigation)

    /**
     * Clicks the item view with this id inside the bottom bar, then settles so the fragment switch
     * is done before any check.
     */
    private fun MainActivity.tap(id: Int) {
        tabs().findViewById<View>(id).performClick()
        settle()
    }

    private fun MainActivity.toolbar() = findViewById<Toolbar>(R.id.tb_toolbar)

    /**
     * Returns the fragment currently in the main container; the tests use its type to tell which
     * tab's page is shown.
     */
    private fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.fl_fragment_container)

    @Test
    fun homeHidesToolbarOtherTabsShowTitleAdvisoryOnlyCallsAndTabSurvivesRecreation() {
        LocalSettings.setProtocolAgreed(true)
        val controller = launch(MainActivity::class.java)
        var main = controller.get()
        assertEquals(View.GONE, main.toolbar().visibility)
        assertTrue(main.page() is HomeFragment)

        main.tap(R.id.main_video)
        assertEquals(View.VISIBLE, main.toolbar().visibility)
        assertEquals("私募学堂", main.findViewById<TextView>(R.id.tv_toolbar_title).text.toString())
        assertTrue(main.page() is VideoFragment)

        // The advisory tab only raises the call dialog: the selected item and the page stay on the
        // video tab.
        main.tap(R.id.main_advisory)
        assertTrue("021-00000000" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals(R.id.main_video, main.tabs().selectedItemId)
        assertTrue(main.page() is VideoFragment)

        // recreate() yields a new activity instance, so main is reassigned; the selected tab, the
        // visible toolbar and the video page must all come back.
        main = controller.recreate().get()
        settle()
        assertEquals(R.id.main_video, main.tabs().selectedItemId)
        assertEquals(View.VISIBLE, main.toolbar().visibility)
        assertTrue(main.page() is VideoFragment)
    }

    @Test
    fun protocolFirstRefusalWarnsSecondClosesAgreementIsRemembered() {
        // The protocol is not agreed here, so the launch shows the agreement dialog.
        val main = launch(MainActivity::class.java).get()
        val dialog = ShadowDialog.getLatestDialog()
        // The first refusal only shows a toast and keeps both the dialog and the activity; the
        // second refusal finishes the activity.
        dialog.findViewById<View>(R.id.btn_dialog_left).performClick()
        assertEquals("请阅读并同意，否则无法使用示例理财APP", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertFalse(main.isFinishing)
        dialog.findViewById<View>(R.id.btn_dialog_left).performClick()
        assertTrue(main.isFinishing)

        // Refusal stored nothing, so a new launch shows a fresh dialog. Agreeing with the right
        // button dismisses it, and the next launch shows no new dialog, so the latest dialog is
        // still the same object.
        launch(MainActivity::class.java)
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again !== dialog && again.isShowing)
        again.findViewById<View>(R.id.btn_dialog_right).performClick()
        assertFalse(again.isShowing)
        launch(MainActivity::class.java)
        assertSame(again, ShadowDialog.getLatestDialog())
    }

    @Test
    fun newerVersionOpensUpdatePromptMandatoryFinishesOnRefusalSameVersionNothing() {
        LocalSettings.setProtocolAgreed(true)
        launch(MainActivity::class.java)
        // Without a newer version set on the stub server, no update prompt appears.
        assertNull(ShadowDialog.getLatestDialog())

        // Version 1.0.1 gives a cancelable prompt whose title is fixed and whose message is the
        // release note set here.
        StubServer.setNewestVersion("1.0.1", "修复若干问题")
        launch(MainActivity::class.java)
        val optional = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("发现新版本", "修复若干问题"), listOf(shadowOf(optional).title, shadowOf(optional).message).map { it.toString() })
        assertTrue(shadowOf(optional).isCancelable)

        // force = true makes the prompt non-cancelable, and its negative button finishes the
        // activity.
        StubServer.setNewestVersion("1.1.0", "重要更新", force = true)
        val main = launch(MainActivity::class.java).get()
        val mandatory = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotEquals(optional, mandatory)
        assertFalse(shadowOf(mandatory).isCancelable)
        mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun notificationItemOpensMessageCenter() {
        LocalSettings.setProtocolAgreed(true)
        val main = launch(MainActivity::class.java).get()
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_notification))
        nextStarted(MessageCenterActivity::class.java)
    }

    @Test
    fun returnAfterAppExitAsksPatternOnFirstLockableScreenAndRefreshesToken() {
        LocalSettings.setProtocolAgreed(true)
        // A splash run followed by a destroyed MainActivity makes a previous session that has
        // exited the app.
        launch(SplashActivity::class.java)
        launch(MainActivity::class.java).destroy()
        // The saved user has pattern 0124 and the token "expired", so the next start must both ask
        // for the pattern and replace the token.
        val user = logIn().apply { patternLockCode = "0124"; userModel!!.authToken!!.token = "expired" }
        UserRepository.saveUser(MOBILE, user)

        val splash = launch(SplashActivity::class.java).get()
        // The pattern is not asked on SplashActivity but on MainActivity, where the fragment is
        // found by PatternLockFragment.TAG.
        assertTrue(splash.supportFragmentManager.fragments.none { it is PatternLockFragment })
        val main = open(MainActivity::class.java).get()
        assertNotNull(main.supportFragmentManager.findFragmentByTag(PatternLockFragment.TAG))
        settle()
        assertNotEquals("expired", UserRepository.getUser()!!.userModel!!.authToken!!.token)
    }

    @Test
    fun tokenInTheUrlSafeFormNearItsExpiryIsRefreshed() {
        val user = logIn()
        // "???" encodes as "Pz8_": the payload holds a URL-safe character, as JWT payloads may.
        val payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"exp\":${System.currentTimeMillis() / 1000 + 3600},\"n\":\"???????\"}".toByteArray())
        // The token has three dot-separated parts with the payload in the middle. Its exp is one
        // hour after now, and refreshByTime still replaces it, as the final assertion requires.
        user.userModel!!.authToken!!.token = "h.$payload.s"
        UserRepository.saveUser(MOBILE, user)
        TokenHelper.refreshByTime(System.currentTimeMillis())
        settle()
        assertNotEquals("h.$payload.s", UserRepository.getUser()!!.userModel!!.authToken!!.token)
    }
}
