/*
 * Tests the fund detail screen. It is opened through RouteHelper with a voucher from NetApi and
 * shows a fund card, tabs for elements, accessories and announcements, and buy, add or redeem
 * buttons depending on whether the fund is held. Buying goes through risk confirmation: the detail
 * starts InvestorRiskConfirmActivity for request 1100, the page's bridge is called, and the result
 * code is passed back so the detail can open the purchase process. The last tests hold server
 * answers back to check responses that arrive after a state save or after the screen is left.
 */
package cn.valvatro.cdam.feature.fund

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.feature.certification.InvestorCertModificationActivity
import cn.valvatro.cdam.feature.certification.InvestorCertificationActivity
import cn.valvatro.cdam.feature.purchase.FundPurchaseActivity
import cn.valvatro.cdam.feature.purchase.FundPurchaseAddActivity
import cn.valvatro.cdam.feature.purchase.FundRedemptionActivity
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.web.DisplayWebActivity
import cn.valvatro.cdam.helper.web.PDFViewActivity
import com.github.barteksc.pdfviewer.PDFView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

@Config(qualifiers = "w360dp-h740dp")
class FundDetailTest : AppTest() {

    /** The detail as RouteHelper opens it with the fund's voucher. */
    private fun openDetail(fundId: Long): FundDetailActivity {
        // The voucher is fetched first because the detail refuses to open without it, as the first
        // test checks.
        RouteHelper.toFundDetailPage(fundId, await(NetApi.getFundDetailVoucher(fundId)).data!!.voucherNo)
        return open(FundDetailActivity::class.java).get()
    }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { settle() }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Returns the visibility of buy, add and redeem in that order, e.g. [true, false, false] for a
     * fund that is not held.
     */
    private fun visible(a: FundDetailActivity) = listOf(R.id.btn_fund_buy, R.id.btn_fund_add, R.id.btn_fund_redeption)
            .map { a.findViewById<View>(it).visibility == View.VISIBLE }

    private fun text(a: FundDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The risk confirmation the detail started: its page calls the bridge, the result goes back. URL and result. */
    private fun confirmRisk(detail: FundDetailActivity, type: String, call: (Any) -> Unit): Pair<String, Int> {
        // Checks that the screen was started for a result with request 1100 and the expected
        // confirm type, then runs the confirm screen with that intent.
        val started = nextStarted(InvestorRiskConfirmActivity::class.java)
        assertEquals(1100, shadowOf(detail).nextStartedActivityForResult.requestCode)
        assertEquals(type, started.getStringExtra("risk_confirm_type"))
        val confirm = launch(InvestorRiskConfirmActivity::class.java, started).get()
        val web = confirm.findViewById<WebView>(R.id.wv_web)
        // The page's bridge is called directly on the test thread here, unlike with fromPage.
        call(shadowOf(web).getJavascriptInterface("AndroidJSPlugin"))
        settle()
        assertTrue(confirm.isFinishing)
        val code = shadowOf(confirm).resultCode
        // The result is passed to the detail by hand, then settled, so the detail acts on it
        // before the URL and code are returned.
        shadowOf(detail).receiveResult(started, code, null)
        settle()
        return shadowOf(web).lastLoadedUrl to code
    }

    @Test
    fun cardShowsTheFundWithButtonsByPositionAndTheCallDialog() {
        certify()
        val detail = openDetail(1)
        // The publish date is today's date formatted as MM-dd, inside parentheses.
        val day = "(" + SimpleDateFormat("MM-dd").format(Date()) + ")"
        assertEquals(listOf("债券\n策略", "R2", day, "100.00万", "本产品采用债券策略，风险等级R2，适合风险承受能力C2及以上的投资者。过往业绩不代表未来表现，投资需..."),
                listOf(R.id.tv_fund_card_strategy, R.id.tv_fund_card_level, R.id.tv_fund_card_publish_date,
                        R.id.tv_fund_card_purchase_amount, R.id.tv_fund_card_remark).map { text(detail, it) })
        // Income and unit value vary, so only their format is checked: a percentage with two
        // decimals, and 1 followed by four decimals.
        assertTrue(text(detail, R.id.tv_fund_card_income).matches(Regex("\\d+\\.\\d{2}%")))
        assertTrue(text(detail, R.id.tv_fund_card_net_unit_value).matches(Regex("1\\.\\d{4}")))
        assertEquals(listOf(true, false, false), visible(detail))

        detail.window.decorView.tap(R.id.ll_fund_consultation)
        dialog().window!!.decorView.tap(R.id.btn_dialog_right)
        // Confirming the call dialog starts an intent with a tel: URI.
        assertEquals("tel:021-00000000", shadowOf(app).nextStartedActivity.dataString)

        val launched = openDetail(4)
        // Fund 4 is newly launched, so the card shows no income, a dash placeholder for unit value
        // and no date.
        assertEquals(listOf("新品发行", "--", ""), listOf(R.id.tv_fund_card_income, R.id.tv_fund_card_net_unit_value,
                R.id.tv_fund_card_publish_date).map { text(launched, it) })

        // Once fund 1 is held, buy hides while add and redeem show.
        holdFund(1)
        assertEquals(listOf(false, true, true), visible(openDetail(1)))

        val noVoucher = Intent(app, FundDetailActivity::class.java).putExtra("fund_id", 1L)
        // Without the voucher extra, creating the detail throws IllegalArgumentException.
        val refused = runCatching { Robolectric.buildActivity(FundDetailActivity::class.java, noVoucher).setup() }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun elementsTabShowsTheHandedDetailAndTheFeeRules() {
        certify()
        val detail = openDetail(1)
        val shown = texts(detail.findViewById(R.id.fl_fragment_container))
        assertTrue(shown.containsAll(listOf("产品名称：稳健增利1号私募证券投资基金", "风险等级：R2", "起投金额：100.00万")))

        detail.window.decorView.tap(R.id.tv_fund_elements_fee_rule)
        // Blank texts are dropped, then the first and last remaining texts are removed, which
        // leaves the fee table's cells in order.
        assertEquals(listOf("金额", "费率", "100万元以下", "1.00%", "100万（含）至300万元", "0.80%", "300万元（含）以上", "0.50%", "赎回", "0.50%"),
                texts(dialog().window!!.decorView).filter { it.isNotEmpty() }.drop(1).dropLast(1))
    }

    @Test
    fun netValuesOpenFromElementsAndPageByCursor() {
        certify()
        val detail = openDetail(1)
        val unit = text(detail, R.id.tv_fund_card_net_unit_value)
        detail.window.decorView.tap(R.id.tv_fund_elements_net_value)
        val started = nextStarted(FundNetValueActivity::class.java)
        assertEquals(1L, started.getLongExtra("fund_id", -1))
        val list = launch(FundNetValueActivity::class.java, started).get().findViewById<XRecyclerView>(R.id.rv_items)
        // The first net value row shows the same unit value as the card.
        assertEquals(unit, texts(list.getChildAt(0))[0])
        val counts = mutableListOf(list.adapter!!.itemCount)
        listOf(list::loadMore, list::loadMore, list::refresh, list::loadMore).forEach {
            it()
            settle()
            counts += list.adapter!!.itemCount
        }
        // Pages hold 20 rows. Two loads more reach 60, refresh drops back to 20, and one more load
        // reaches 40, so refresh restarts the cursor.
        assertEquals(listOf(20, 40, 60, 20, 40), counts)
    }

    @Test
    fun accessoriesCountInTheTabAndOpenAsPdf() {
        certify()
        val detail = openDetail(1)
        val tabs = detail.findViewById<TabLayout>(R.id.tl_fund_detail)
        tabs.getTabAt(1)!!.select()
        settle()
        // Selecting the tab loads the accessories, and the tab title shows their count.
        assertEquals("产品附件(2)", tabs.getTabAt(1)!!.text)
        val list = detail.findViewById<ViewGroup>(R.id.fl_fragment_container).getChildAt(0) as ListView
        assertEquals(listOf("稳健增利1号基金合同", "稳健增利1号风险揭示书"), texts(list))

        // Clicking the second accessory opens it as a PDF whose title is the accessory's name.
        list.performItemClick(list.getChildAt(1), 1, 1)
        settle()
        val pdf = open(PDFViewActivity::class.java).get()
        assertEquals("稳健增利1号风险揭示书", pdf.title)
        assertEquals(1, pdf.findViewById<PDFView>(R.id.pdf_view).pageCount)
    }

    @Test
    fun announcementsPageByCursorAndOpenByPresignedUrl() {
        certify()
        val detail = openDetail(1)
        detail.findViewById<TabLayout>(R.id.tl_fund_detail).getTabAt(2)!!.select()
        settle()
        val list = detail.findViewById<XRecyclerView>(R.id.xrv_fund_announcements)
        assertEquals("稳健增利1号第24期周报", texts(list.getChildAt(0))[0])
        list.loadMore()
        settle()
        // The first row is period 24 and the second is 23, so the list runs newest first. It holds
        // 24 items after one load more.
        assertEquals(24, list.adapter!!.itemCount)

        list.getChildAt(1).performClick()
        settle()
        val page = nextStarted(DisplayWebActivity::class.java)
        assertEquals("稳健增利1号第23期周报", page.getStringExtra("page_title"))
        // Fetching web_url returns HTML that contains the announcement's heading, so the URL works
        // as it is given.
        assertTrue(URL(page.getStringExtra("web_url")).readText().contains("<h3>稳健增利1号第23期周报</h3>"))
    }

    @Test
    fun buyConfirmsTheMatchLetterThenOpensTheProcessOnceConfirmedDirectly() {
        certify()
        val detail = openDetail(1)
        detail.window.decorView.tap(R.id.btn_fund_buy)
        // For a fund matching the investor, the match letter is confirmed, the result is 2200, and
        // the purchase process starts.
        val (url, code) = confirmRisk(detail, "risk_match") { (it as RiskMatchConfirmFragment.WebJSInterface).ziguanNoticeLetterConfirm() }
        assertEquals(H5UrlBuilder.getRiskMatchLetter("张三", "C3", "稳健增利1号私募证券投资基金", false), url)
        assertEquals(2200, code)
        val process = nextStarted(FundPurchaseActivity::class.java)
        launch(FundPurchaseActivity::class.java, process)

        // A second buy goes straight to the same order's process without another confirmation.
        detail.window.decorView.tap(R.id.btn_fund_buy)
        assertEquals(process.getLongExtra("order_id", -1), nextStarted(FundPurchaseActivity::class.java).getLongExtra("order_id", -2))
    }

    @Test
    fun buyWithoutAssessmentPromptsCertificationAndAMismatchAsksFirst() {
        // Without a risk evaluation, buy shows the cert prompt instead.
        certify(null)
        val detail = openDetail(3)
        detail.window.decorView.tap(R.id.btn_fund_buy)
        assertTrue(detail.getString(R.string.helpers_cert_prompt) in texts(dialog().window!!.decorView))
        dialog().window!!.decorView.tap(R.id.btn_dialog_right)
        nextStarted(InvestorCertificationActivity::class.java)

        await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "C")))
        detail.window.decorView.tap(R.id.btn_fund_buy)
        // After answer C, the R4 fund does not match. The right button opens modification, while
        // the left one goes on to the mismatch letter.
        assertTrue("该产品风险等级为R4，与您的风险承受能力不匹配，是否继续购买？" in texts(dialog().window!!.decorView))
        dialog().window!!.decorView.tap(R.id.btn_dialog_right)
        nextStarted(InvestorCertModificationActivity::class.java)

        detail.window.decorView.tap(R.id.btn_fund_buy)
        dialog().window!!.decorView.tap(R.id.btn_dialog_left)
        // Cancelling the warning letter returns a code other than 2200 and starts nothing.
        // Confirming it, below, opens the purchase process.
        val (url, cancelled) = confirmRisk(detail, "risk_mismatch") { (it as RiskMismatchConfirmFragment.WebJSInterface).ziguanWarningLetterCancel() }
        assertEquals(H5UrlBuilder.getRiskMisMatchLetter("张三", "R4", "C3", false), url)
        assertTrue(cancelled != 2200)
        assertNull(shadowOf(app).nextStartedActivity)
        detail.window.decorView.tap(R.id.btn_fund_buy)
        dialog().window!!.decorView.tap(R.id.btn_dialog_left)
        confirmRisk(detail, "risk_mismatch") { (it as RiskMismatchConfirmFragment.WebJSInterface).ziguanWarningLetterConfirm() }
        nextStarted(FundPurchaseActivity::class.java)
    }

    @Test
    fun heldFundAddsAndRedeemsThroughTheirProcesses() {
        certify()
        holdFund(1)
        val detail = openDetail(1)
        // Add and redeem each go through the match letter, with true as the held argument in the
        // expected URL, and each starts its process with an order id.
        listOf(R.id.btn_fund_add to FundPurchaseAddActivity::class.java, R.id.btn_fund_redeption to FundRedemptionActivity::class.java).forEach {
            detail.window.decorView.tap(it.first)
            val (url) = confirmRisk(detail, "risk_match") { p -> (p as RiskMatchConfirmFragment.WebJSInterface).ziguanNoticeLetterConfirm() }
            assertEquals(H5UrlBuilder.getRiskMatchLetter("张三", "C3", "稳健增利1号私募证券投资基金", true), url)
            assertTrue(nextStarted(it.second).getLongExtra("order_id", -1) > 0)
        }
    }

    @Test
    fun detailAnsweringAfterItsStateIsSavedStillFillsTheElementsTab() {
        certify()
        RouteHelper.toFundDetailPage(1, await(NetApi.getFundDetailVoucher(1)).data!!.voucherNo)
        // The detail is paused, has its state saved and is stopped while the answers are held, so
        // the answers arrive while it is stopped.
        val c = whileServerWaits(FundDetailActivity::class.java, nextStarted(FundDetailActivity::class.java)) {
            pause().saveInstanceState(Bundle()).stop()
        }
        // Back in the foreground, the elements tab shows the fund name from the late answer.
        c.start().resume()
        settle()
        assertEquals(c.get().getString(R.string.fund_elements_name, "稳健增利1号私募证券投资基金"), text(c.get(), R.id.tv_fund_elements_name))
    }

    @Test
    fun detailAndNetValuesLeftMidRequestDropTheirAnswers() {
        certify()
        RouteHelper.toFundDetailPage(1, await(NetApi.getFundDetailVoucher(1)).data!!.voucherNo)
        // Both screens are destroyed before their answers arrive. The unit value text and the row
        // count must stay as they were.
        leaveBeforeAnswer(FundDetailActivity::class.java, nextStarted(FundDetailActivity::class.java)) { text(it, R.id.tv_fund_card_net_unit_value) }
        leaveBeforeAnswer(FundNetValueActivity::class.java, Intent().putExtra("fund_id", 1L)) { it.findViewById<XRecyclerView>(R.id.rv_items).adapter!!.itemCount }
    }
}
