// Stand-in for the app's backend server (the one RemoteApi talks to) and, on a second port, for
// Alibaba OSS object storage (OssStub): started on loopback ports in the test JVM by the tests and
// the start command, with the back-office steps tests play as calls.
package cn.valvatro.cdam.stub

import cn.valvatro.cdam.data.model.FundValueModel
import cn.valvatro.cdam.data.model.OrderProcessModel.ApproveResultModel
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StubServer {

    private val lock = Any()
    private lateinit var state: StubState

    internal fun <T> sync(block: StubState.() -> T): T = synchronized(lock) { state.block() }

    /**
     * Starts both servers once and returns the server's base URL ("http://localhost:<port>/").
     * Every call sets the system property cdam.api.base to it, which RemoteApi reads when first used,
     * and routes requests to the storage's host name to it (see OssStub.host).
     */
    @Synchronized
    fun start(): String {
        if (!::state.isInitialized) {
            val executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
            fun serve(handler: HttpHandler) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/", handler)
                setExecutor(executor)
                start()
            }.address.port
            val oss = serve { OssStub.handle(it) }
            state = StubState("http://localhost:${serve { StubApi.handle(it) }}/", "http://${OssStub.host(oss)}")
        }
        System.setProperty("cdam.api.base", state.base)
        OssStub.route()
        return state.base
    }

    /** Back to the start catalogue: no accounts, orders, codes or uploads. */
    fun reset() {
        start()
        synchronized(lock) { state = StubState(state.base, state.ossBase) }
    }

    /** The last SMS code sent to mobile and not yet used. */
    fun smsCode(mobile: String): String? = sync { sms[mobile]?.code }

    /** An account opened at the counter: it has no password yet (login answers MUST_SET_PASSWORD). */
    fun openAccount(mobile: String) {
        sync { account(mobile) }
    }

    /** Approval of an order step: "certs", "amount", "bankCard" or "voucher"; a rejection may carry a note. */
    fun approve(orderId: Long, step: String, pass: Boolean, note: String? = null) = sync {
        val o = orders[orderId] ?: error("no order $orderId")
        val r = ApproveResultModel(if (pass) "pass" else "rejected", note)
        when (step) {
            "certs" -> o.certs?.copy(approveResult = r)?.also { o.certs = it }
            "amount" -> o.amount?.copy(approveResult = r)?.also { o.amount = it }
            "bankCard" -> o.bank?.copy(approveResult = r)?.also { o.bank = it }
            "voucher" -> o.voucher?.copy(approveResult = r)?.also { o.voucher = it }
            else -> error("unknown step $step")
        } ?: error("step $step of order $orderId not submitted")
        if (!pass) o.account.note("审核未通过", "您的${o.fund.name}订单资料未通过审核${note?.let { "：$it" } ?: "。"}")
        if (o.contract == null && o.approved()) o.contract = now()
    }

    /** The return visit of a purchase or addition whose contract and transfer voucher are approved. */
    fun returnVisit(orderId: Long) = sync {
        val o = orders[orderId] ?: error("no order $orderId")
        check(o.contract != null && o.voucher?.approveResult?.approveStatus == "pass") { "order $orderId not ready for the return visit" }
        o.calm = "Y"
    }

    /** Manager confirmation at the latest net value: the order is applied and the position changes. */
    fun confirmOrder(orderId: Long) = sync {
        val o = orders[orderId] ?: error("no order $orderId")
        val redeem = o.type == "redemption"
        check(o.confirmed == null && o.contract != null && (redeem || o.calm == "Y")) { "order $orderId not ready for confirmation" }
        val value = o.fund.latest ?: FundValueModel("1.0000", "0.0000", now())
        val unit = BigDecimal(value.fundUnitValue)
        val applied = BigDecimal(o.amount!!.applyAmount)
        val shares = o.account.shares
        o.deal = if (redeem) {
            val left = shares.getValue(o.fund.id) - applied
            if (left.signum() > 0) shares[o.fund.id] = left else shares.remove(o.fund.id)
            Deal(applied, (applied * unit).setScale(2, RoundingMode.HALF_UP) - BigDecimal(o.amount!!.fee), o.amount!!.fee, value)
        } else {
            val share = applied.divide(unit, 2, RoundingMode.DOWN)
            shares[o.fund.id] = (shares[o.fund.id] ?: BigDecimal.ZERO) + share
            Deal(share, applied, o.amount!!.fee, value)
        }
        o.confirmed = now()
        o.account.note("订单已确认", "您的${o.fund.name}订单已确认，确认份额${o.deal!!.share.toPlainString()}份。")
    }

    /** The newest app version held; the version check offers it to an older app. */
    fun setNewestVersion(version: String, description: String, force: Boolean = false) = sync { publish(version, description, force) }
}
