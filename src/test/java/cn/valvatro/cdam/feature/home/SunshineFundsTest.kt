/*
 * Covers the sunshine-funds list reached from the home screen: its first page of four fund names,
 * and cursor paging and refresh that keep the count at four. It checks how a tap on a fund depends
 * on the user's risk evaluation, and that an answer arriving after the screen is left is dropped.
 */
package cn.valvatro.cdam.feature.home

import android.view.View
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.feature.certification.InvestorCertificationActivity
import cn.valvatro.cdam.feature.fund.FundDetailActivity
import cn.valvatro.cdam.feature.main.MainActivity
import com.jcodecraeer.xrecyclerview.XRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SunshineFundsTest : AppTest() {

    @Test
    fun homeEntryListsFundsByCursorAndOpensThemByRiskMatch() {
        // With certify(null), the first tap below leads to InvestorCertificationActivity instead
        // of a fund detail.
        certify(null)
        launch(MainActivity::class.java).get().findViewById<View>(R.id.tv_home_sunshine_funds).performClick()
        val list = open(SunshineFundsActivity::class.java).get()
                .findViewById<XRecyclerView>(R.id.rv_items)
        assertEquals(listOf("稳健增利1号", "量化对冲3号", "价值成长5号", "宏观配置7号").map { it + "私募证券投资基金" },
                texts(list).filter { it.isNotEmpty() })
        // Running loadMore, refresh and loadMore again still leaves four rows, so neither an empty
        // next page nor the refresh duplicates items.
        list.loadMore()
        settle()
        list.refresh()
        settle()
        list.loadMore()
        settle()
        assertEquals(4, list.adapter!!.itemCount)

        fun tap(position: Int) = list.getChildAt(position).performClick().also { settle() }
        tap(0)
        nextStarted(InvestorCertificationActivity::class.java)
        // A risk evaluation with answer C gives the user a level, so later taps open
        // FundDetailActivity either directly or after a prompt when the fund's R4 level does not
        // match.
        await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "C")))
        tap(1)
        assertEquals(2L, nextStarted(FundDetailActivity::class.java).getLongExtra("fund_id", -1))
        tap(2)
        val prompt = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue("该产品风险等级为R4，与您的风险承受能力不匹配" in texts(prompt))
        // The left button of the mismatch prompt still proceeds to the detail of fund 3.
        prompt.findViewById<View>(R.id.btn_dialog_left).performClick()
        settle()
        assertEquals(3L, nextStarted(FundDetailActivity::class.java).getLongExtra("fund_id", -1))
    }

    @Test
    fun listLeftMidRequestDropsItsAnswer() {
        leaveBeforeAnswer(SunshineFundsActivity::class.java, null) { it.findViewById<XRecyclerView>(R.id.rv_items).adapter!!.itemCount }
    }
}
