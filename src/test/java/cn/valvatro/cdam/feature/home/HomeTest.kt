/*
 * Checks the home banner from end to end. A click on the banner opens BannerWebActivity, whose web
 * view loads the URL from the home_banner_url string. Calling the AndroidJSPlugin bridge method
 * then raises a dialog that shows the advisory number.
 */
package cn.valvatro.cdam.feature.home

import android.view.View
import android.webkit.WebView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.local.LocalSettings
import cn.valvatro.cdam.feature.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    @Test
    fun bannerOpensItsPageWhoseBridgeOpensTheCallDialog() {
        // Protocol agreement is stored first so that MainActivity starts without the agreement
        // dialog, which MainTest shows appearing otherwise. The latest dialog checked below is
        // then the call dialog.
        LocalSettings.setProtocolAgreed(true)
        val main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.tv_home_banner).performClick()
        settle()
        val banner = open(BannerWebActivity::class.java).get()
        val web = shadowOf(banner.findViewById<WebView>(R.id.wv_web))
        assertEquals(banner.getString(R.string.home_banner_url), web.lastLoadedUrl)
        fromPage { (web.getJavascriptInterface("AndroidJSPlugin") as BannerWebActivity.WebJSInterface).ziguanCallForVIPSupport() }
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && "021-00000000" in texts(dialog.window!!.decorView))
    }
}
