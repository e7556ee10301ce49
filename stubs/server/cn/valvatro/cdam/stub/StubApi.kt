// Stand-in for the app's backend server (StubServer): the endpoints of RemoteApi, answered as
// ApiResponse JSON from StubState, grouped by area.
package cn.valvatro.cdam.stub

import cn.valvatro.cdam.data.model.*
import cn.valvatro.cdam.data.model.OrderProcessModel.*
import cn.valvatro.cdam.data.model.OrderProcessModel.CertsAndIDCardModel.*
import cn.valvatro.cdam.data.remote.response.ApiCode
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.enums.InvestorRiskLevel
import cn.valvatro.cdam.helper.enums.SmsCodeType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import java.net.URLDecoder
import kotlin.math.roundToInt

internal class Call(val s: StubState, val id: Long, val query: Map<String, List<String>>,
                    private val body: String, private val auth: String?) {
    fun q(name: String) = query[name]?.firstOrNull()
    val json: JsonObject by lazy { gson.fromJson(body, JsonObject::class.java) ?: JsonObject() }
    val form by lazy { json.entrySet().associate { it.key to it.value.asString } }
    fun f(name: String) = form[name]?.trim()?.takeIf { it.isNotEmpty() } ?: fail("缺少参数 $name")
    fun list(name: String): List<String> = (json.get(name) as? JsonArray)?.map { it.asString } ?: emptyList()
    fun key(name: String) = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString
    val user: Account by lazy {
        s.tokenUser(auth?.removePrefix("Bearer ")) ?: fail(ApiCode.TOKEN_INVALID.description, ApiCode.TOKEN_INVALID.code)
    }
    fun mobile(m: String?) = m?.takeIf { it.matches(Regex("1\\d{10}")) } ?: fail("手机号格式不正确")
    fun order() = s.orders[id]?.takeIf { it.account == user } ?: fail("订单不存在")
    fun open() = order().also { if (it.confirmed != null) fail("订单已确认，不能修改") }
    /** A page from the offset cursor; nextCursor is the offset after it. */
    fun <T, R> page(all: List<T>, make: (List<T>, PageModel) -> R): R {
        val from = (q("cursor")?.toIntOrNull() ?: 0).coerceIn(0, all.size)
        val items = all.drop(from).take(q("pageSize")?.toIntOrNull() ?: 20)
        return make(items, PageModel((from + items.size).toString()))
    }
}

internal object StubApi {
    private val routes = mutableListOf<Pair<Regex, Call.() -> Any?>>()

    /** route: method and path, "{}" standing for a numeric id. */
    private fun on(route: String, handler: Call.() -> Any?) {
        routes += Regex(route.replace("{}", "(-?\\d+)")) to handler
    }

    fun query(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }.groupBy({ it.first }, { it.second })

    private fun reply(code: ApiCode, data: Any?, message: String = code.description) = ApiResponse(code.code, data, message, now())

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        if (path == "h5/investor-statement") return ex.send(200, STATEMENT.toByteArray(), "text/html;charset=utf-8")
        val (match, handler) = routes.firstNotNullOfOrNull { r -> r.first.matchEntire("${ex.requestMethod} $path")?.let { it to r.second } }
                ?: return ex.send(404, ByteArray(0), "text/plain")
        val id = match.groupValues.getOrNull(1)?.toLong() ?: 0
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            StubServer.sync { handler(Call(this, id, query(ex.requestURI.rawQuery), body, ex.requestHeaders.getFirst("Authorization"))) }
                    .let { it as? ApiResponse<*> ?: reply(ApiCode.SUCCESS, it) }
        } catch (e: Fail) {
            ApiResponse(e.code, null, e.message, now())
        } catch (e: RuntimeException) {
            ApiResponse("4000", null, "请求参数错误", now())
        }
        ex.send(200, gson.toJson(reply).toByteArray(), "application/json;charset=utf-8")
    }

    init {
        user(); cert(); fund(); order(); other()
    }

    private fun Call.checkCode(mobile: String, type: SmsCodeType) {
        val sms = s.sms[mobile]
        if (sms == null || sms.type != type || sms.code != f("verifyCode") || now() - sms.time > 300_000) fail("验证码错误或已过期")
        s.sms.remove(mobile)
    }

    private fun user() {
        on("GET user/salt") { StringModel(s.salt(mobile(q("mobile")))) }
        on("POST sms/send") {
            val m = mobile(f("mobile"))
            val type = SmsCodeType.values().firstOrNull { it.name == f("type") } ?: fail("未知的验证码类型")
            if (type == SmsCodeType.REGISTER && s.accounts[m]?.password != null) fail("该手机号已注册，请直接登录")
            if (type == SmsCodeType.RESET_PASSWORD && m !in s.accounts) fail("该手机号未注册")
            s.sms[m] = Sms("%06d".format(random.nextInt(1_000_000)), type, now())
            null
        }
        on("POST user/register") {
            val m = mobile(f("mobile"))
            checkCode(m, SmsCodeType.REGISTER)
            val acc = s.account(m)
            acc.password = s.fromAes(m, f("password"))
            s.login(acc)
        }
        on("POST user/login") {
            val acc = s.accounts[f("mobile")] ?: fail("该手机号未注册")
            val password = acc.password ?: fail(ApiCode.MUST_SET_PASSWORD.description, ApiCode.MUST_SET_PASSWORD.code)
            if (password != f("password")) fail("手机号或密码错误")
            UserModel(s.login(acc))
        }
        on("POST user/password/reset") {
            val m = mobile(f("mobile"))
            checkCode(m, SmsCodeType.RESET_PASSWORD)
            (s.accounts[m] ?: fail("该手机号未注册")).password = s.fromAes(m, f("newPassword"))
            null
        }
        on("POST user/password/change") {
            if (user.password != f("oldPassword")) fail("原密码错误")
            user.password = s.fromAes(user.mobile, f("newPassword"))
            null
        }
        on("POST user/token/refresh") {
            val acc = s.accounts.values.firstOrNull { it.refreshToken == f("refreshToken") }
                    ?: fail(ApiCode.TOKEN_INVALID.description, ApiCode.TOKEN_INVALID.code)
            StringModel(s.token(acc.mobile))
        }
    }

    private fun cert() {
        on("GET cert/status") { StringModel(user.status) }
        on("GET cert/real-name") { user.idCard }
        on("POST cert/real-name") {
            val no = f("idcard").uppercase()
            if (!no.matches(Regex("\\d{17}[\\dX]"))) fail("身份证号不正确")
            user.idCard = IDCardModel(f("name"), no)
            null
        }
        on("POST cert/risk-evaluation") {
            if (user.idCard == null) fail("请先完成实名认证")
            // The answers' mean score (A..E or 1..5) rounded gives the level C1..C5.
            val scores = form.values.mapNotNull { it.trim().toIntOrNull() ?: it.trim().singleOrNull()?.minus('A')?.plus(1) }.filter { it in 1..5 }
            if (scores.isEmpty()) fail("请完成全部题目")
            val level = "C" + scores.average().roundToInt()
            user.risk = level
            user.riskTime = now()
            user.note("风险测评结果", "您的风险承受能力为$level（${InvestorRiskLevel.getDesc(level)}）。")
            null
        }
        on("GET cert/tax") { user.tax?.let { CertTaxModel(user.uid, it) } }
        on("POST cert/tax") {
            if (user.risk == null) fail("请先完成风险测评")
            user.tax = f("taxResidentIdentity")
            null
        }
        on("PUT cert/tax") {
            if (f("uId") != user.uid.toString()) fail("用户不匹配")
            user.tax = f("taxResidentIdentity")
            reply(ApiCode.SUCCESS, null, "税收声明已修改")
        }
        on("GET cert/info-collection") { user.info }
        on("POST cert/info-collection") {
            if (user.tax == null) fail("请先完成税收声明")
            user.info = gson.fromJson(gson.toJsonTree(form), InvestorCollectedInfoModel::class.java)
            null
        }
    }

    private fun fund() {
        on("GET fund/list") { FundsWrapModel(page(s.funds.map { FundModel(it.id, it.name) }, ::FundsModel)) }
        on("GET fund/{}/voucher") { s.fund(id).let { FundDetailVoucherModel(it.match(user.risk), s.voucher(user, "fund/${it.id}")) } }
        on("GET fund/{}/detail") {
            val f = s.fund(id)
            s.checkVoucher(q("voucherNo"), user, "fund/${f.id}")
            FundDetailModel(f.name, f.id in user.shares, f.strategy, f.level, f.latest, f.firstPurchase, f.remark, f.feeRules)
        }
        on("GET fund/{}/net-values") { page(s.fund(id).values, ::FundNetValueWrapModel) }
        on("GET fund/{}/announcements") { page(s.fund(id).reports.map { it.first }, ::FundAnnouncementWrapModel) }
        on("GET fund/{}/contracts") {
            val types = query["types"] ?: listOf("contract", "risk_disclosure")
            FundContractWrapModel(s.fund(id).docs.filter { it.type in types })
        }
        on("GET fund/{}/fee") {
            val v = q("amount")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: fail("请输入有效的金额")
            StringModel(s.fund(id).fee(q("orderType").orEmpty(), v).toPlainString())
        }
        on("GET fund/{}/order-pre") {
            val f = s.fund(id)
            val type = q("orderType")?.takeIf { it in listOf("purchase", "addition", "redemption") } ?: fail("未知的订单类型")
            val held = f.id in user.shares
            if (type == "purchase" && held) fail("您已持有该产品，请选择追加")
            if (type != "purchase" && !held) fail("您未持有该产品")
            val match = f.match(user.risk)
            val card = user.idCard
            // Without certification no order is made: the app then asks for the risk assessment.
            if (match == null || card == null) return@on OrderCreationPreModel(0, false, null, card ?: IDCardModel("", ""), FundModel(f.id, f.name))
            val o = s.orders.values.firstOrNull { it.account == user && it.fund == f && it.type == type && it.confirmed == null }
                    ?: Order(s.next(), user, f, type, now()).also { s.orders[it.id] = it }
            OrderCreationPreModel(o.id, o.opened, match, card, FundModel(f.id, f.name))
        }
        on("POST fund/{}/appointment") {
            val f = s.fund(id)
            if (user.appointments.add(f.id)) user.note("预约成功", "已为您预约${f.name}的理财师，理财师将尽快与您联系。")
            null
        }
    }

    /** Every key was granted to the order and has been uploaded. */
    private fun Call.uploaded(o: Order, keys: List<String>) = keys.forEach {
        if (it !in o.keys || it !in s.objects) fail("文件未上传：$it")
    }

    private fun order() {
        on("GET order/list") { val account = user; UserOrdersModel(s.orders.values.filter { it.account == account && it.opened }.sortedByDescending { it.created }.map { it.item() }) }
        on("GET position/list") { UserPositionListModel(user.shares.keys.map { UserPositionListItemModel(it.toString(), s.fund(it).name) }) }
        // The process opens only after the risk confirmation, so the order counts as confirmed from here.
        on("GET order/{}/process") { s.process(order().also { it.opened = true }) }
        on("(?:POST|PUT) order/{}/amount") {
            val o = open()
            val redeem = o.type == "redemption"
            val v = f(if (redeem) "share" else "amount").toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: fail("请输入有效的金额")
            val min = if (o.type == "purchase") o.fund.firstPurchase else o.fund.minAdd
            if (!redeem && min != null && v < BigDecimal(min)) fail("金额不能低于${min}元")
            if (redeem && v > (user.shares[o.fund.id] ?: BigDecimal.ZERO) - s.frozen(user, o.fund.id, o)) fail("超过可赎回份额")
            o.amount = AmountModel(v.toPlainString(), o.fund.fee(o.type, v).toPlainString(), created())
            o.contract = null
            null
        }
        on("GET order/{}/oss-keys") {
            val o = open()
            fun keys(kind: String, n: Int) = List(n.coerceIn(0, 20)) { AliOSSWriteOrderModel.KeyModel("orders/${o.id}/$kind-${s.next()}.jpg") }
            val certs = keys("cert", q("assetCerts")?.toIntOrNull() ?: 0)
            val vouchers = keys("voucher", q("vouchers")?.toIntOrNull() ?: 0)
            val pos = keys("card-front", 1)[0]
            val neg = keys("card-back", 1)[0]
            val granted = (certs + vouchers + pos + neg).map { it.key }.toSet()
            o.keys += granted
            AliOSSWriteOrderModel(s.cred(granted), BUCKET, REGION, s.ossBase, certs, pos, neg, vouchers)
        }
        // 300 actions create (POST), 301 actions change (PUT); both apply what is added and removed.
        on("(?:POST|PUT) order/{}/asset-proof") {
            val o = open()
            val old = o.certs
            val added = list("certs")
            val removed = list("delCertIds").map { it.toLong() }
            val pos = key("cardPosOssKey")
            val neg = key("cardNegOssKey")
            uploaded(o, added + listOfNotNull(pos, neg))
            val certs = (old?.certs ?: emptyList()).filter { it.id !in removed } + added.map { CertsModel(s.next(), it) }
            val card = IDCardCertModel(pos ?: old?.idcard?.cardPosOssKey ?: fail("请上传身份证照片"),
                    neg ?: old?.idcard?.cardNegOssKey ?: fail("请上传身份证照片"))
            if (certs.isEmpty()) fail("请上传资产证明")
            o.certs = CertsAndIDCardModel(certs, card, created())
            o.contract = null
            null
        }
        on("(?:POST|PUT) order/{}/transfer-cert") {
            val o = open()
            if (o.type == "redemption") fail("赎回无需转账凭证")
            val added = list("vouchers")
            val removed = list("delVoucherIds").map { it.toLong() }
            uploaded(o, added)
            val vouchers = (o.voucher?.vouchers ?: emptyList()).filter { it.id !in removed } + added.map { VoucherApproveModel.VoucherModel(s.next(), it) }
            if (vouchers.isEmpty()) fail("请上传转账凭证")
            o.voucher = VoucherApproveModel(vouchers, created())
            null
        }
        on("POST order/{}/bank-card") {
            val o = open()
            val no = f("cardNo").filter { it.isDigit() }
            if (no.length !in 12..19) fail("银行卡号格式不正确")
            o.bank = BankCardWrapModel(f("bankName"), form["bankBranch"]?.trim()?.takeIf { it.isNotEmpty() }, no, created())
            o.contract = null
            null
        }
        on("POST order/{}/statement") {
            open().statement = now()
            null
        }
    }

    private fun other() {
        on("GET message/list") { page(user.messages, ::MessageListModel) }
        on("POST message/read-all") {
            user.unread = 0
            null
        }
        on("GET video/list") {
            VideoListInfoModel(page(s.videos.filter { it.type == q("type") }.map { VideoLIstSingleModel(it.id, it.model.title) },
                    VideoListInfoModel::ResultModel))
        }
        on("GET video/{}/voucher") {
            s.video(id).let { VideoDetailVoucherModel(it.model.fund?.let { f -> s.fund(f.id).match(user.risk) }, s.voucher(user, "video/${it.id}")) }
        }
        on("GET video/detail") {
            val v = s.video(q("videoId")?.toLongOrNull())
            if (v.type != q("type")) fail("视频不存在")
            if (v.type == "product") s.checkVoucher(q("voucherNo"), user, "video/${v.id}")
            v.model
        }
        on("GET app/version") {
            s.newest.takeIf { q("platform") == "android" && ordered(it.first) > ordered(q("version").orEmpty()) }?.let { reply(ApiCode.VERSION_SUCCESS, it.second) }
        }
        on("GET oss/sts") {
            user
            AliOSSSTSModel(s.cred(), BUCKET, null, REGION, s.ossBase)
        }
    }

    /** "1.10.2" as "000010001000002": comparable as text. */
    private fun ordered(v: String) = (v.split('.').map { it.toIntOrNull() ?: 0 } + List(4) { 0 }).take(4).joinToString("") { "%05d".format(it) }

    /** The investor statement page (itemData names the documents); it calls the app's AndroidJSPlugin. */
    private const val STATEMENT = "<meta charset=\"utf-8\"><p>本人已阅读<a id=c onclick=\"A.ziguanInvestorStatementProduct('')\"></a>" +
            "及<a id=r onclick=\"A.ziguanInvestorStatementRiskDisclosureBook('')\"></a>，自愿承担投资风险。</p><button " +
            "onclick=\"A.ziguanInvestorStatementSubmit('')\">确认</button><script>var A=AndroidJSPlugin,d=JSON.parse(" +
            "decodeURIComponent(location.search.split('itemData=')[1]));c.textContent=d.productName;r.textContent=d.investorBook</script>"
}

internal fun HttpExchange.send(status: Int, body: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
    responseHeaders.add("Content-Type", type)
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { if (body.isNotEmpty()) it.write(body) }
}
