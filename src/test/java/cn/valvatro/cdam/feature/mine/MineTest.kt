/*
 * Tests the Mine tab's positions, orders, order detail and message center against StubServer data.
 * mine() certifies a user and switches the main screen to the Mine tab. order() drives an order
 * for fund 1 through the app's API calls, has the stub approve its amount and bank card, and
 * returns the order id. time() formats an epoch-millis string. The tests open a fund detail from a
 * position, drop late answers, resume an unfinished order, check detail labels by order type, and
 * page through messages.
 */
package cn.valvatro.cdam.feature.mine

import android.support.v7.widget.RecyclerView
import android.view.View
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.feature.fund.FundDetailActivity
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.feature.mine.message.MessageCenterActivity
import cn.valvatro.cdam.feature.mine.message.MessageCenterAdapter
import cn.valvatro.cdam.feature.mine.order.MyOrderActivity
import cn.valvatro.cdam.feature.mine.order.OrderDetailActivity
import cn.valvatro.cdam.feature.mine.position.MyPositionActivity
import cn.valvatro.cdam.feature.purchase.FundPurchaseAddActivity
import cn.valvatro.cdam.stub.StubServer
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.jcodecraeer.xrecyclerview.XRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MineTest : AppTest() {

    /**
     * The display name of fund 1, as shown on the positions and orders lists.
     */
    private val fund = "稳健增利1号私募证券投资基金"

    /** A logged-in investor with real name and risk level C3, on the main screen's Mine tab. */
    private fun mine(): MainActivity {
        certify()
        val main = launch(MainActivity::class.java).get()
        main.findViewById<BottomNavigationViewEx>(R.id.bnv_navigation).selectedItemId = R.id.main_mine
        settle()
        return main
    }

    /** An order of fund 1 made through the app's calls, opened and with its amount and bank card. */
    private fun order(type: String, value: String): Long {
        // The steps run in order: fetch the pre-creation data for a new order id, load its
        // process, submit the value for this type, submit a bank card, then approve both parts on
        // the stub.
        val id = await(ApiRepository.fetchOrderCreationPre(1, type)).data!!.orderId
        await(NetApi.getOrderProcess(id))
        await(ApiRepository.submitOrderAction(300, type, 1, id, value))
        await(ApiRepository.submitBankCard(300, id, "招商银行", "6225880112345678", ""))
        StubServer.approve(id, "amount", true)
        StubServer.approve(id, "bankCard", true)
        return id
    }

    /**
     * millis is a decimal string of epoch milliseconds; it is formatted with the CHINA locale in
     * the default time zone.
     */
    private fun time(millis: String, pattern: String) = SimpleDateFormat(pattern, Locale.CHINA).format(Date(millis.toLong()))

    @Test
    fun positionsListTheHeldFundsAndOpenTheFundDetail() {
        val main = mine()
        holdFund()
        main.findViewById<View>(R.id.tv_position).performClick()
        val positions = open(MyPositionActivity::class.java).get()
        val list = positions.findViewById<RecyclerView>(R.id.rcv_positions)
        assertEquals(listOf(fund), texts(list).filter { it.isNotEmpty() })

        list.getChildAt(0).performClick()
        settle()
        val detail = nextStarted(FundDetailActivity::class.java)
        assertEquals(1L, detail.getLongExtra("fund_id", -1))
        // The voucher_no extra must resolve on the server to the same fund name.
        assertEquals(fund, await(ApiRepository.fundDetailByVoucher(1, detail.getStringExtra("voucher_no")!!)).data!!.fundName)

        // With the risk level removed on the stub, the position still opens fund 1's detail.
        StubServer.sync { accounts[MOBILE]!!.risk = null }
        list.getChildAt(0).performClick()
        settle()
        assertEquals(1L, nextStarted(FundDetailActivity::class.java).getLongExtra("fund_id", -1))
    }

    @Test
    fun positionsAndOrdersLeftMidRequestDropTheirAnswers() {
        certify()
        holdFund()
        leaveBeforeAnswer(MyPositionActivity::class.java, null) { it.findViewById<RecyclerView>(R.id.rcv_positions).adapter!!.itemCount }
        leaveBeforeAnswer(MyOrderActivity::class.java, null) { it.findViewById<RecyclerView>(R.id.rcv_orders).adapter }
    }

    @Test
    fun ordersOpenTheDetailOrResumeTheProcessAndReloadOnResume() {
        val main = mine()
        holdFund()
        main.findViewById<View>(R.id.tv_order).performClick()
        val controller = open(MyOrderActivity::class.java)
        val list = controller.get().findViewById<RecyclerView>(R.id.rcv_orders)
        // Holding the fund gives exactly one order to start with.
        assertEquals(1, list.adapter!!.itemCount)

        val addition = order("addition", "100000")
        // The new addition order appears only after the pause and resume reload. It is listed
        // first with the addition label, and a tap resumes the purchase with its order id; the
        // older order opens its detail.
        controller.pause().resume()
        settle()
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(texts(list.getChildAt(0)).any { it.startsWith("追加  ") })
        list.getChildAt(0).performClick()
        assertEquals(addition, nextStarted(FundPurchaseAddActivity::class.java).getLongExtra("order_id", -1))
        list.getChildAt(1).performClick()
        nextStarted(OrderDetailActivity::class.java)
    }

    @Test
    fun orderDetailShowsLabelsAmountsAndTimesByOrderType() {
        mine()
        holdFund()
        val redemption = order("redemption", "1000")
        StubServer.confirmOrder(redemption)
        val list = launch(MyOrderActivity::class.java).get().findViewById<RecyclerView>(R.id.rcv_orders)
        val items = await(ApiRepository.getUserOrders()).data!!.items!!
        fun detail(row: Int): List<String> {
            list.getChildAt(row).performClick()
            return texts(open(OrderDetailActivity::class.java).get()
                    .findViewById(android.R.id.content))
        }
        // Formats a decimal string with group separators and two decimals; for example, 1000000
        // gives 1,000,000.00.
        fun money(v: String?) = String.format(Locale.US, "%,.2f", BigDecimal(v))

        // The server's order list matches the screen: the newer redemption first, then the
        // purchase.
        val r = items[0]
        val p = items[1]
        val redeemed = detail(0)
        // Keeping only the expected strings that are absent from the screen gives an empty list
        // when all are shown, and any failure lists just the missing ones.
        assertEquals(listOf<String?>(), listOf("赎回成功", "赎回", fund, "赎回份额", "1000份", "赎回金额",
                money(r.confirmAmount) + "元", money(r.confirmFee) + "元", time(r.applyTime, "yyyy-MM-dd HH:mm")).filter { it !in redeemed })
        val bought = detail(1)
        assertEquals(listOf<String?>(), listOf("支付成功", "认/申购", "购买金额", "1,000,000.00元", money(p.confirmShare) + "份",
                money(p.confirmFee) + "元", p.fundUnitValue, time(p.publishDay, "yyyy-MM-dd"), time(p.applyTime, "yyyy-MM-dd HH:mm")).filter { it !in bought })
    }

    @Test
    fun messageCenterReadsAllPagesByCursorRefreshesAndShowsNoData() {
        certify(null)
        // Twenty-one evaluation messages plus a last message titled 欢迎 make 22, so the first page
        // of 20 leaves two for loadMore.
        repeat(21) { await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "B"))) }
        val main = launch(MainActivity::class.java).get()
        shadowOf(main).clickMenuItem(R.id.action_notification)
        val controller = open(MessageCenterActivity::class.java)
        val rv = controller.get().findViewById<XRecyclerView>(R.id.rv_items)
        // Opening the center leaves the account with no unread messages.
        assertEquals(0, StubServer.sync { accounts[MOBILE]!!.unread })
        assertEquals(20, rv.adapter!!.itemCount)

        rv.loadMore()
        settle()
        assertEquals(22, rv.adapter!!.itemCount)
        assertEquals("欢迎", (rv.adapter as MessageCenterAdapter).items.last().title)
        // Resuming reloads from the first cursor, cutting the list back to 20.
        controller.pause().resume()
        settle()
        assertEquals(20, rv.adapter!!.itemCount)

        // A new evaluation with answer E adds a message mentioning C5, which is at the top after
        // refresh.
        await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "E")))
        rv.refresh()
        settle()
        assertTrue((rv.adapter as MessageCenterAdapter).items[0].content.contains("C5"))
        // With all messages cleared, a refresh shows the no-data view and hides the list.
        StubServer.sync { accounts[MOBILE]!!.messages.clear() }
        rv.refresh()
        settle()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.ll_nodata).visibility)
        assertEquals(View.GONE, rv.visibility)
    }
}
