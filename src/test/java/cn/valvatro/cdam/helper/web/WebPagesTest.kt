/*
 * Robolectric tests of the screens that show web pages and PDFs, each reached the way a user
 * reaches it. fundDetail logs in, routes to fund 1's detail with a voucher from NetApi and selects
 * a tab. A test then taps an item, takes the intent the tap started and launches that screen with
 * it. Robolectric only records started activities, so every hop from tap to screen is done by
 * hand. backWalksHistory is the shared last step for both web screens.
 */
package cn.valvatro.cdam.helper.web

import android.content.Intent
import android.support.design.widget.TabLayout
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.local.CacheHelper
import cn.valvatro.cdam.feature.fund.FundAccessoryFragment
import cn.valvatro.cdam.feature.fund.FundDetailActivity
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.stub.StubServer
import cn.valvatro.cdam.util.FragmentNavigator
import com.github.barteksc.pdfviewer.PDFView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class WebPagesTest : AppTest() {

    /** The detail screen of fund 1 as FundHelper opens it, on the given tab. */
    private fun fundDetail(tab: Int): FundDetailActivity {
        logIn()
        // The voucher number comes from NetApi.getFundDetailVoucher(1); if its data is null, !!
        // throws and the test fails before any screen exists.
        RouteHelper.toFundDetailPage(1, await(NetApi.getFundDetailVoucher(1)).data!!.voucherNo)
        val detail = open(FundDetailActivity::class.java).get()
        // getTabAt gives null for an index past the last tab, so !! fails fast; the tests pass 2
        // for the announcements list and 1 for the accessories list.
        detail.findViewById<TabLayout>(R.id.tl_fund_detail).getTabAt(tab)!!.select()
        // Lets the tab switch run before the caller looks up that tab's views.
        settle()
        return detail
    }

    /** With page history, back goes back in it; without, back closes the screen. */
    private fun backWalksHistory(screen: android.app.Activity, web: WebView) {
        // The shadow reports history only because it is told to. The first back must call goBack
        // once and leave the screen open; only the second back, with no history, may finish it.
        // goBackInvocations counts every goBack on this view, so an earlier call would break the
        // count of 1.
        shadowOf(web).setCanGoBack(true)
        screen.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(screen.isFinishing)
        shadowOf(web).setCanGoBack(false)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a phone tall enough to show the list under the fund's details
    fun announcementOpensAsWebPageAndBackWalksItsHistory() {
        val detail = fundDetail(2)
        val list = detail.findViewById<XRecyclerView>(R.id.xrv_fund_announcements)
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which is why
        // the tall screen qualifier matters; !! turns that into a failure here.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        // The tap only records the intent; launching it by hand also lets the test compare its
        // web_url extra with what the page loads.
        val intent = nextStarted(DisplayWebActivity::class.java)
        val page = launch(DisplayWebActivity::class.java, intent).get()
        assertEquals("稳健增利1号第24期周报", page.title)
        // The web view lives in the fragment FragmentNavigator reports as current; any other
        // fragment type there fails the cast.
        val web = (FragmentNavigator.currentFragment(page.supportFragmentManager) as DisplayWebFragment).wvWeb
        val url = shadowOf(web).lastLoadedUrl
        assertEquals(intent.getStringExtra("web_url"), url)
        // Fetching the loaded URL directly proves it serves the announcement named in the title.
        assertTrue(String(URL(url).readBytes()).contains("稳健增利1号第24期周报"))
        backWalksHistory(page, web)
    }

    @Test
    fun protocolLinkOpensPageWithoutTitleWhichAddsSchemeAndWalksItsHistory() {
        launch(MainActivity::class.java)
        val content = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_content)
        // links[1] is the second clickable span in the dialog's text; the assert below ties it to
        // the privacy URL.
        val links = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        links[1].onClick(content)
        val privacy = open(WebNoTitleActivity::class.java).get()
        assertEquals(privacy.getString(R.string.helpers_protocol_privacy_url), shadowOf(privacy.findViewById<WebView>(R.id.wv_web)).lastLoadedUrl)
        val page = launch(WebNoTitleActivity::class.java,
                Intent().putExtra("web_url", "app.fundapp.example/bizH5/index.html")).get()
        val web = page.findViewById<WebView>(R.id.wv_web)
        assertEquals("http://app.fundapp.example/bizH5/index.html", shadowOf(web).lastLoadedUrl)
        assertEquals("", page.title)
        backWalksHistory(page, web)
    }

    @Test
    fun contractDownloadsIntoCacheAndShowsInPdfView() {
        val detail = fundDetail(1)
        // The accessories list is the FundAccessoryFragment's root view; first throws if no such
        // fragment is attached.
        val list = detail.supportFragmentManager.fragments.first { it is FundAccessoryFragment }.view as ListView
        list.performItemClick(list.getChildAt(0), 0, 0)
        settle()
        val intent = nextStarted(PDFViewActivity::class.java)
        val url = intent.getStringExtra("web_url")!!
        val screen = launch(PDFViewActivity::class.java, intent).get()
        assertEquals("稳健增利1号基金合同", screen.title)
        val pdf = screen.findViewById<PDFView>(R.id.pdf_view)
        // The stub PDFView counts /Type /Page objects, so this needs the served contract to hold
        // exactly one page.
        assertEquals(1, pdf.pageCount)
        assertArrayEquals(URL(url).readBytes(), pdf.document)
        // The cache file is named by the lowercase hex MD5 of the URL's bytes plus .0. %02x prints
        // a negative byte such as -1 as ff, so every byte gives two digits.
        val md5 = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        assertArrayEquals(pdf.document, File(CacheHelper.getAppDiskCacheDir("pdf"), "$md5.0").readBytes())
    }

    @Test
    fun missingOrFailedLinksToast() {
        // An empty web_url must toast error_get_url_failed and finish at once, without loading.
        val web = launch(DisplayWebActivity::class.java, Intent().putExtra("web_url", "")).get()
        assertEquals(web.getString(R.string.error_get_url_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(web.isFinishing)

        // A link the server does not know.
        val intent = Intent().putExtra("web_url", StubServer.start() + "files/none.pdf")
        // With no file at this path, PDFViewActivity must toast error_get_data_failed_and_contact;
        // document staying null shows that no load() completed.
        val pdf = launch(PDFViewActivity::class.java, intent).get()
        assertEquals(pdf.getString(R.string.error_get_data_failed_and_contact), ShadowToast.getTextOfLatestToast())
        assertNull(pdf.findViewById<PDFView>(R.id.pdf_view).document)
    }
}
