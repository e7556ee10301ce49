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
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import java.net.URLDecoder
import kotlin.math.roundToInt

internal class Reply(val code: String, val data: Any?, val message: String)

internal class Call(val s: StubState, val ids: List<Long>, val query: Map<String, List<String>>,
                    private val body: String, private val auth: String?) {
    val id get() = ids[0]
    fun q(name: String) = query[name]?.firstOrNull()
    val size get() = (q("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 100)
    val json: JsonObject by lazy { gson.fromJson(body, JsonObject::class.java) ?: JsonObject() }
    val form: Map<String, String> by lazy {
        gson.fromJson<Map<String, String>>(body, object : TypeToken<Map<String, String>>() {}.type) ?: emptyMap()
    }
    fun f(name: String) = form[name]?.trim()?.takeIf { it.isNotEmpty() } ?: fail("缺少参数 $name")
    fun list(name: String): List<String> = (json.get(name) as? JsonArray)?.map { it.asString } ?: emptyList()
    fun key(name: String) = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString
    val user: Account by lazy {
        s.tokenUser(auth?.removePrefix("Bearer ")) ?: fail(ApiCode.TOKEN_INVALID.description, ApiCode.TOKEN_INVALID.code)
    }
    fun mobile(m: String?) = m?.takeIf { it.matches(Regex("1\\d{10}")) } ?: fail("手机号格式不正确")
    fun order() = s.orders[id]?.takeIf { it.account == user } ?: fail("订单不存在")
    fun open() = order().also { if (it.confirmed != null) fail("订单已确认，不能修改") }
    fun <T> page(all: List<T>): Pair<List<T>, PageModel> {
        val from = (q("cursor")?.toIntOrNull() ?: 0).coerceIn(0, all.size)
        val items = all.subList(from, minOf(all.size, from + size))
        return items to PageModel((from + items.size).toString())
    }
}

internal object StubApi {
    private val routes = mutableListOf<Triple<String, Regex, Call.() -> Any?>>()

    /** path: "{}" stands for a numeric id. */
    private fun on(method: String, path: String, handler: Call.() -> Any?) {
        routes += Triple(method, Regex(path.replace("{}", "(-?\\d+)")), handler)
    }

    fun query(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }.groupBy({ it.first }, { it.second })

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        if (path == "h5/investor-statement") return ex.send(200, STATEMENT.toByteArray(), "text/html;charset=utf-8")
        val found = routes.filter { it.second.matches(path) }
        val route = found.firstOrNull { it.first == ex.requestMethod }
                ?: return ex.send(if (found.isEmpty()) 404 else 405, ByteArray(0), "text/plain")
        val ids = route.second.matchEntire(path)!!.groupValues.drop(1).map { it.toLong() }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            StubServer.sync { route.third(Call(this, ids, query(ex.requestURI.rawQuery), body, ex.requestHeaders.getFirst("Authorization"))) }
                    .let { it as? Reply ?: Reply(ApiCode.SUCCESS.code, it, ApiCode.SUCCESS.description) }
        } catch (e: Fail) {
            Reply(e.code, null, e.message!!)
        } catch (e: RuntimeException) {
            Reply("4000", null, "请求参数错误")
        }
        ex.send(200, gson.toJson(ApiResponse(reply.code, reply.data, reply.message, now())).toByteArray(), "application/json;charset=utf-8")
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
        on("GET", "user/salt") { StringModel(s.salt(mobile(q("mobile")))) }
        on("POST", "sms/send") {
            val m = mobile(f("mobile"))
            val type = SmsCodeType.values().firstOrNull { it.name == f("type") } ?: fail("未知的验证码类型")
            if (type == SmsCodeType.REGISTER && s.accounts[m]?.password != null) fail("该手机号已注册，请直接登录")
            if (type == SmsCodeType.RESET_PASSWORD && m !in s.accounts) fail("该手机号未注册")
            s.sms[m] = Sms("%06d".format(random.nextInt(1_000_000)), type, now())
            null
        }
        on("POST", "user/register") {
            val m = mobile(f("mobile"))
            checkCode(m, SmsCodeType.REGISTER)
            val acc = s.account(m)
            acc.password = s.fromAes(m, f("password"))
            s.login(acc)
        }
        on("POST", "user/login") {
            val acc = s.accounts[f("mobile")] ?: fail("该手机号未注册")
            val password = acc.password ?: fail(ApiCode.MUST_SET_PASSWORD.description, ApiCode.MUST_SET_PASSWORD.code)
            if (password != f("password")) fail("手机号或密码错误")
            UserModel(s.login(acc))
        }
        on("POST", "user/password/reset") {
            val m = mobile(f("mobile"))
            checkCode(m, SmsCodeType.RESET_PASSWORD)
            (s.accounts[m] ?: fail("该手机号未注册")).password = s.fromAes(m, f("newPassword"))
            null
        }
        on("POST", "user/password/change") {
            if (user.password != f("oldPassword")) fail("原密码错误")
            user.password = s.fromAes(user.mobile, f("newPassword"))
            null
        }
        on("POST", "user/token/refresh") {
            val acc = s.accounts.values.firstOrNull { it.refreshToken == f("refreshToken") }
                    ?: fail(ApiCode.TOKEN_INVALID.description, ApiCode.TOKEN_INVALID.code)
            StringModel(s.token(acc.mobile))
        }
    }

    private fun cert() {
        on("GET", "cert/status") { StringModel(user.status) }
        on("GET", "cert/real-name") { user.idCard }
        on("POST", "cert/real-name") {
            val name = form["name"] ?: form["realName"] ?: fail("请输入姓名")
            val no = (form["idcard"] ?: form["idCard"] ?: form["idCardNo"] ?: "").uppercase()
            if (name.isBlank() || !no.matches(Regex("\\d{17}[\\dX]"))) fail("姓名或身份证号不正确")
            user.idCard = IDCardModel(name.trim(), no)
            null
        }
        on("POST", "cert/risk-evaluation") {
            if (user.idCard == null) fail("请先完成实名认证")
            // A level the page computed, else the answers' mean score (A..E or 1..5) rounded to C1..C5.
            val level = form["riskLevel"]?.takeIf { l -> InvestorRiskLevel.values().any { it.value == l } } ?: form.values.mapNotNull {
                it.trim().toIntOrNull() ?: it.trim().singleOrNull()?.takeIf { c -> c in 'A'..'E' }?.let { c -> c - 'A' + 1 }
            }.takeIf { it.isNotEmpty() }?.let { "C" + it.average().roundToInt().coerceIn(1, 5) } ?: fail("请完成全部题目")
            user.risk = level
            user.riskTime = now()
            user.note("风险测评结果", "您的风险承受能力为$level（${InvestorRiskLevel.getDesc(level)}）。")
            null
        }
        on("GET", "cert/tax") { user.tax?.let { CertTaxModel(user.uid, it) } }
        on("POST", "cert/tax") {
            if (user.risk == null) fail("请先完成风险测评")
            user.tax = f("taxResidentIdentity")
            null
        }
        on("PUT", "cert/tax") {
            if (f("uId") != user.uid.toString()) fail("用户不匹配")
            user.tax = f("taxResidentIdentity")
            Reply(ApiCode.SUCCESS.code, null, "税收声明已修改")
        }
        on("GET", "cert/info-collection") { user.info }
        on("POST", "cert/info-collection") {
            if (user.tax == null) fail("请先完成税收声明")
            user.info = gson.fromJson(gson.toJsonTree(form), InvestorCollectedInfoModel::class.java)
            null
        }
    }

    private fun fund() {
        on("GET", "fund/list") { page(s.funds.map { FundModel(it.id, it.name) }).let { FundsWrapModel(FundsModel(it.first, it.second)) } }
        on("GET", "fund/{}/voucher") { s.fund(id).let { FundDetailVoucherModel(it.match(user.risk), s.voucher(user, "fund/${it.id}")) } }
        on("GET", "fund/{}/detail") {
            val f = s.fund(id)
            s.checkVoucher(q("voucherNo"), user, "fund/${f.id}")
            FundDetailModel(f.name, f.id in user.shares, f.strategy, f.level, f.latest, f.firstPurchase, f.remark, f.feeRules)
        }
        on("GET", "fund/{}/net-values") { page(s.fund(id).values).let { FundNetValueWrapModel(it.first, it.second) } }
        on("GET", "fund/{}/announcements") { page(s.fund(id).announcements).let { FundAnnouncementWrapModel(it.first, it.second) } }
        on("GET", "fund/{}/contracts") {
            val types = query["types"] ?: listOf("contract", "risk_disclosure")
            FundContractWrapModel(s.fund(id).docs.filter { it.type in types })
        }
        on("GET", "fund/{}/fee") {
            val v = q("amount")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: fail("请输入有效的金额")
            StringModel(s.fund(id).fee(q("orderType").orEmpty(), v).toPlainString())
        }
        on("GET", "fund/{}/order-pre") {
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
        on("POST", "fund/{}/appointment") {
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
        on("GET", "order/list") { UserOrdersModel(s.orders.values.filter { it.account == user && it.opened }.sortedByDescending { it.created }.map { it.item() }) }
        on("GET", "position/list") { UserPositionListModel(user.shares.keys.map { UserPositionListItemModel(it.toString(), s.fund(it).name) }) }
        // The process opens only after the risk confirmation, so the order counts as confirmed from here.
        on("GET", "order/{}/process") { s.process(order().also { it.opened = true }) }
        val amount: Call.() -> Any? = {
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
        on("POST", "order/{}/amount", amount)
        on("PUT", "order/{}/amount", amount)
        on("GET", "order/{}/oss-keys") {
            val o = open()
            fun keys(kind: String, n: Int) = List(n.coerceIn(0, 20)) { AliOSSWriteOrderModel.KeyModel("orders/${o.id}/$kind-${s.next()}.jpg") }
            val certs = keys("cert", q("assetCerts")?.toIntOrNull() ?: 0)
            val vouchers = keys("voucher", q("vouchers")?.toIntOrNull() ?: 0)
            val pos = keys("card-front", 1)[0]
            val neg = keys("card-back", 1)[0]
            val granted = (certs + vouchers + pos + neg).map { it.key }.toSet()
            o.keys += granted
            AliOSSWriteOrderModel(s.cred(granted), StubState.BUCKET, StubState.REGION, s.ossBase, certs, pos, neg, vouchers)
        }
        on("POST", "order/{}/asset-proof") {
            val o = open()
            val certs = list("certs")
            val pos = key("cardPosOssKey") ?: fail("请上传身份证正面照片")
            val neg = key("cardNegOssKey") ?: fail("请上传身份证反面照片")
            if (certs.isEmpty()) fail("请上传资产证明")
            uploaded(o, certs + pos + neg)
            o.certs = CertsAndIDCardModel(certs.map { CertsModel(s.next(), it) }, IDCardCertModel(pos, neg), created())
            o.contract = null
            null
        }
        on("PUT", "order/{}/asset-proof") {
            val o = open()
            val old = o.certs ?: fail("尚未提交资产证明")
            val added = list("certs")
            val removed = list("delCertIds").map { it.toLong() }
            val pos = key("cardPosOssKey")
            val neg = key("cardNegOssKey")
            uploaded(o, added + listOfNotNull(pos, neg))
            val certs = old.certs.filter { it.id !in removed } + added.map { CertsModel(s.next(), it) }
            if (certs.isEmpty()) fail("请上传资产证明")
            o.certs = CertsAndIDCardModel(certs, IDCardCertModel(pos ?: old.idcard.cardPosOssKey, neg ?: old.idcard.cardNegOssKey), created())
            o.contract = null
            null
        }
        val transfer: Call.() -> Any? = {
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
        on("POST", "order/{}/transfer-cert", transfer)
        on("PUT", "order/{}/transfer-cert", transfer)
        on("POST", "order/{}/bank-card") {
            val o = open()
            val no = f("cardNo").filter { it.isDigit() }
            if (no.length !in 12..19) fail("银行卡号格式不正确")
            o.bank = BankCardWrapModel(f("bankName"), form["bankBranch"]?.trim()?.takeIf { it.isNotEmpty() }, no, created())
            o.contract = null
            null
        }
        on("POST", "order/{}/statement") {
            open().statement = now()
            null
        }
    }

    private fun other() {
        on("GET", "message/list") { page(user.messages).let { MessageListModel(it.first, it.second) } }
        on("POST", "message/read-all") {
            user.unread = 0
            null
        }
        on("GET", "video/list") {
            page(s.videos.filter { it.type == q("type") }).let {
                VideoListInfoModel(VideoListInfoModel.ResultModel(it.first.map { v -> VideoLIstSingleModel(v.id, v.model.title) }, it.second))
            }
        }
        on("GET", "video/{}/voucher") { s.video(id).let { VideoDetailVoucherModel(it.fund?.match(user.risk), s.voucher(user, "video/${it.id}")) } }
        on("GET", "video/detail") {
            val v = s.video(q("videoId")?.toLongOrNull())
            if (v.type != q("type")) fail("视频不存在")
            if (v.type == "product") s.checkVoucher(q("voucherNo"), user, "video/${v.id}")
            v.model
        }
        on("GET", "app/version") {
            val v = s.newest
            if (q("platform") == "android" && newer(v.version, q("version").orEmpty()))
                Reply(ApiCode.VERSION_SUCCESS.code, VersionBean(v.description, "${s.ossBase}/${v.key}", if (v.force) "1" else "0"),
                        ApiCode.VERSION_SUCCESS.description)
            else null
        }
        on("GET", "oss/sts") {
            user
            AliOSSSTSModel(s.cred(), StubState.BUCKET, null, StubState.REGION, s.ossBase)
        }
    }

    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** The investor statement page: its links and button call the app's AndroidJSPlugin. */
    private const val STATEMENT = "<html><head><meta charset=\"utf-8\"></head><body><h3>投资者声明</h3>" +
            "<p>本人已阅读<a id=\"c\" href=\"#\" onclick=\"AndroidJSPlugin.ziguanInvestorStatementProduct('')\"></a>及" +
            "<a id=\"r\" href=\"#\" onclick=\"AndroidJSPlugin.ziguanInvestorStatementRiskDisclosureBook('')\"></a>，" +
            "了解产品风险，自愿承担投资损失。</p><button onclick=\"AndroidJSPlugin.ziguanInvestorStatementSubmit('')\">确认</button>" +
            "<script>var d=JSON.parse(decodeURIComponent(location.search.split('itemData=')[1]||'%7B%7D'));" +
            "c.textContent=d.productName||'';r.textContent=d.investorBook||''</script></body></html>"
}

internal fun HttpExchange.send(status: Int, body: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
    responseHeaders.add("Content-Type", type)
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { if (body.isNotEmpty()) it.write(body) }
}
