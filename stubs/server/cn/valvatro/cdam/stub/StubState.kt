// Stand-in for the app's backend server (StubServer): the data it keeps in memory for one test —
// accounts, the fund and video catalogue made at start, orders, and the objects of the OSS stand-in.
package cn.valvatro.cdam.stub

import cn.valvatro.cdam.data.model.*
import cn.valvatro.cdam.data.model.OrderProcessModel.*
import cn.valvatro.cdam.helper.enums.InvestorCertStatus.*
import cn.valvatro.cdam.helper.enums.SmsCodeType
import com.google.gson.Gson
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.sin

internal class Fail(val code: String, message: String) : RuntimeException(message)

internal fun fail(message: String, code: String = "4000"): Nothing = throw Fail(code, message)

internal const val BUCKET = "cdam-files"
internal const val REGION = "oss-local"
internal val gson = Gson()
internal val random = SecureRandom()
internal fun now() = System.currentTimeMillis()
internal fun hex(alg: String, b: ByteArray) = MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02X".format(it) }
internal fun rnd(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
private val ZONE = ZoneId.systemDefault()
private fun day(back: Long) = LocalDate.now(ZONE).minusDays(back).atStartOfDay(ZONE).toInstant().toEpochMilli()
internal fun created() = ApproveResultModel("created", null)

internal class Account(val mobile: String, val uid: Int) {
    var password: String? = null
    var refreshToken: String? = null
    var idCard: IDCardModel? = null
    var risk: String? = null
    var riskTime = 0L
    var tax: String? = null
    var info: InvestorCollectedInfoModel? = null
    val shares = mutableMapOf<Long, BigDecimal>()
    val messages = mutableListOf<MessageListModel.MessageModel>()
    var unread = 0
    val appointments = mutableSetOf<Long>()

    fun note(title: String, content: String) {
        messages.add(0, MessageListModel.MessageModel(title, content))
        unread++
    }

    /** The certification step reached; a risk assessment holds for two years. */
    val status
        get() = when {
            idCard == null -> PROMISED
            risk == null -> BIND_ID_CARD
            now() - riskTime > 730L * 86_400_000 -> RISK_ASSESSMENT_EXPIRED
            tax == null -> HAS_RISK_ASSESSMENT
            info == null -> HAS_TAX_STATEMENT
            else -> HAS_EXTRA_INFO
        }.value
}

internal class Fund(val id: Long, val short: String, val level: String, val strategy: String,
                    val firstPurchase: String, val minAdd: String?, days: Int) {
    val name = "${short}私募证券投资基金"
    val remark = "本产品采用${strategy}，风险等级$level，适合风险承受能力C${level.drop(1)}及以上的投资者。过往业绩不代表未来表现，投资需谨慎。"
    /** Net values, newest first: one a day since launch. */
    val values = (0 until days).map { k ->
        val t = days - k
        val unit = BigDecimal(1 + t * 0.0006 * id + 0.015 * sin(t / 9.0 + id)).setScale(4, RoundingMode.HALF_EVEN)
        FundValueModel(unit.toPlainString(), unit.subtract(BigDecimal.ONE).toPlainString(), day(k.toLong()))
    }
    val latest get() = values.firstOrNull()
    val docs = listOf("contract" to "基金合同", "risk_disclosure" to "风险揭示书")
            .map { FundContractWrapModel.ContractModel(it.first, short + it.second, "funds/$id/${it.first}.pdf") }
    /** A weekly report (with its page) for every five days of net values, newest first. */
    val reports = (days / 5 downTo 1).map {
        AliOSSFileReadingModel("${short}第${it}期周报", "funds/$id/reports/$it.html") to
                "<meta charset=\"utf-8\"><h3>${short}第${it}期周报</h3><p>单位净值：${values[days - it * 5].fundUnitValue}</p>"
    }
    val feeRules = TIERS.map { FundFeeRuleModel(it.third, pct(it.second)) } + FundFeeRuleModel("赎回", pct(REDEEM_RATE))

    /** Investor level Cn matches fund levels R1..Rn; null without a risk assessment. */
    fun match(risk: String?) = risk?.let { FundMatchModel(id, level, it, it.drop(1).toInt() >= level.drop(1).toInt()) }

    /** Subscription fee by amount tier; redemption fee on the share's value at the latest net value. */
    fun fee(type: String, v: BigDecimal): BigDecimal = (if (type == "redemption")
        v * BigDecimal(latest?.fundUnitValue ?: "1") * BigDecimal(REDEEM_RATE)
    else v * BigDecimal(TIERS.first { it.first == null || v < BigDecimal(it.first) }.second)).setScale(2, RoundingMode.HALF_UP)

    companion object {
        val TIERS = listOf(Triple("1000000", "0.010", "100万元以下"), Triple("3000000", "0.008", "100万（含）至300万元"),
                Triple(null, "0.005", "300万元（含）以上"))
        const val REDEEM_RATE = "0.005"
        fun pct(rate: String) = (BigDecimal(rate) * BigDecimal(100)).setScale(2).toPlainString() + "%"
    }
}

internal class Video(val id: Long, val type: String, val model: VideoModel)

internal class Deal(val share: BigDecimal, val amount: BigDecimal, val fee: String, val value: FundValueModel)

internal class Order(val id: Long, val account: Account, val fund: Fund, val type: String, val created: Long) {
    var opened = false
    var certs: CertsAndIDCardModel? = null
    var statement: Long? = null
    var amount: AmountModel? = null
    var bank: BankCardWrapModel? = null
    var contract: Long? = null
    var voucher: VoucherApproveModel? = null
    var calm: String? = null
    var confirmed: Long? = null
    var deal: Deal? = null
    val keys = mutableSetOf<String>()

    /** The application parts the contract needs are all approved. */
    fun approved() = listOf(amount?.approveResult, bank?.approveResult).all { it?.approveStatus == "pass" } &&
            (type != "purchase" || certs?.approveResult?.approveStatus == "pass" && statement != null)

    fun item() = UserOrdersItemModel(id.toString(), type, if (confirmed != null) "applied" else "applying", fund.name,
            amount?.applyAmount.takeIf { type != "redemption" }, amount?.applyAmount.takeIf { type == "redemption" },
            created.toString(), deal?.amount?.toPlainString(), deal?.share?.toPlainString() ?: "0.00", deal?.fee,
            (deal?.value ?: fund.latest)?.fundUnitValue, ((deal?.value ?: fund.latest)?.publishDay ?: created).toString())
}

internal class Sms(val code: String, val type: SmsCodeType, val time: Long)

internal class Cred(val expires: Long, val writable: Set<String>)

internal class Obj(val bytes: ByteArray, val type: String, val public: Boolean = false)


internal class StubState(val base: String, val ossBase: String) {
    private val secret = rnd(32).toByteArray()
    private var seq = 0L
    val salts = mutableMapOf<String, String>()
    val accounts = mutableMapOf<String, Account>()
    val sms = mutableMapOf<String, Sms>()
    val orders = linkedMapOf<Long, Order>()
    val vouchers = mutableMapOf<String, String>()
    val creds = mutableMapOf<String, Cred>()
    val objects = mutableMapOf<String, Obj>()
    /** The newest app version held, with the bean the version check sends. */
    lateinit var newest: Pair<String, VersionBean>

    val funds = listOf(Fund(1, "稳健增利1号", "R2", "债券策略", "1000000", "100000", 120),
            Fund(2, "量化对冲3号", "R3", "市场中性", "1000000", "100000", 60),
            Fund(3, "价值成长5号", "R4", "股票多头", "1000000", null, 30),
            Fund(4, "宏观配置7号", "R5", "宏观对冲", "3000000", "500000", 0))

    var videos: List<Video>

    init {
        val speakers = listOf("王磊", "李娜", "张伟")
        val topics = listOf("资产配置入门", "认识私募基金", "读懂基金净值", "风险与收益", "债券投资基础", "量化投资简介")
        videos = (1..24L).map {
            Video(it, "study", VideoModel(null, "私塾课第${it}讲：${topics[(it % 6).toInt()]}", speakers[(it % 3).toInt()],
                    null, day(it * 7).toString(), "${30 + it % 4 * 5}分钟", null, "study-$it"))
        } + funds.map {
            Video(100 + it.id, "product", VideoModel(FundModel(it.id, it.name), "${it.short}产品路演", speakers[(it.id % 3).toInt()],
                    "线上直播", day(it.id * 3).toString(), "60分钟", "%06d".format(random.nextInt(1_000_000)), "roadshow-${it.id}"))
        }
        funds.forEach { f ->
            f.docs.forEach { objects[it.fileOssKey] = Obj(pdf("${it.type} of fund ${f.id}"), "application/pdf") }
            f.reports.forEach { objects[it.first.fileOssKey] = Obj(it.second.toByteArray(), "text/html;charset=utf-8") }
        }
        publish("1.0.0", "首个版本", false)
    }

    fun next() = ++seq

    /** The version's package is a public object of the storage. */
    fun publish(version: String, description: String, force: Boolean) {
        objects["app/cdam-$version.apk"] = Obj("cdam $version".toByteArray(), "application/vnd.android.package-archive", true)
        newest = version to VersionBean(description, "$ossBase/app/cdam-$version.apk", if (force) "1" else "0")
    }

    fun fund(id: Long) = funds.firstOrNull { it.id == id } ?: fail("产品不存在")
    fun video(id: Long?) = videos.firstOrNull { it.id == id } ?: fail("视频不存在")

    fun account(mobile: String) = accounts.getOrPut(mobile) {
        Account(mobile, 10001 + accounts.size).apply { note("欢迎", "欢迎使用，完成投资者认证后即可购买产品。") }
    }

    fun salt(mobile: String) = salts.getOrPut(mobile) { rnd(16) }

    private fun saltMd5(mobile: String) = hex("MD5", salt(mobile).toByteArray())

    /** The kept form, as login sends it: SHA-256 of the password's SHA-512 and the salt MD5's head. */
    fun salted(mobile: String, sha512: String) = hex("SHA-256", (sha512 + saltMd5(mobile).take(24)).toByteArray())

    /** Opens the AES form of registration, reset and change (key: the salt MD5's last 16 chars). */
    fun fromAes(mobile: String, aes: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(saltMd5(mobile).takeLast(16).toByteArray(), "AES"))
        val sha512 = try { String(cipher.doFinal(Base64.getDecoder().decode(aes))) } catch (e: Exception) { "" }
        if (!sha512.matches(Regex("[0-9A-F]{128}"))) fail("密码格式错误")
        return salted(mobile, sha512)
    }

    private fun sign(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(s.toByteArray()))

    /** header.payload.signature, each URL-safe Base64 as in a JWT; the payload holds exp in seconds (one day). */
    fun token(mobile: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray())
        val body = enc.encodeToString(gson.toJson(mapOf("sub" to mobile, "exp" to now() / 1000 + 86_400)).toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    fun tokenUser(token: String?): Account? {
        val p = token?.split(".")?.takeIf { it.size == 3 && sign("${it[0]}.${it[1]}") == it[2] } ?: return null
        val body = gson.fromJson(String(Base64.getUrlDecoder().decode(p[1])), Map::class.java)
        return accounts[body["sub"] as String]?.takeIf { (body["exp"] as Double) * 1000 > now() }
    }

    fun login(acc: Account) = TokenModel(token(acc.mobile), rnd(16).also { acc.refreshToken = it })

    fun voucher(acc: Account, what: String) = "V" + rnd(8).also { vouchers["V$it"] = "${acc.mobile}/$what" }

    fun checkVoucher(no: String?, acc: Account, what: String) {
        if (no == null || vouchers[no] != "${acc.mobile}/$what") fail("凭证无效，请重新进入")
    }

    /** Shares of open redemptions of the fund, but for the order except. */
    fun frozen(acc: Account, fundId: Long, except: Order? = null) = orders.values.filter {
        it.account == acc && it.fund.id == fundId && it.type == "redemption" && it.confirmed == null && it !== except
    }.sumOf { BigDecimal(it.amount?.applyAmount ?: "0") }

    /** STS credentials valid for an hour; they may write only the keys given. */
    fun cred(writable: Set<String> = emptySet()): AliOSSCredentialsModel {
        // Unlike Alibaba Cloud STS, whose AssumeRole call lets the requester choose the credential
        // lifetime, this stub always grants exactly one hour. Its secret and security token are
        // just 16 and 24 random bytes written as 32 and 48 hex characters. The expiry and the
        // writable keys are kept only in creds, under the access key id, and are not returned in
        // the model.
        val m = AliOSSCredentialsModel("STS." + rnd(8), rnd(16), rnd(24))
        creds[m.accessKeyId] = Cred(now() + 3_600_000, writable)
        return m
    }

    fun process(o: Order) = OrderProcessModel(o.id,
            FundInfoModel(o.fund.id, o.fund.name, o.fund.firstPurchase, o.fund.minAdd, o.fund.name, "招商银行", "北京分行营业部",
                    "1109%08d".format(o.fund.id * 7919), "308100005019", "转账备注请填写：认购人姓名+产品名称"),
            o.account.idCard ?: fail("请先完成实名认证"), RiskModel(o.account.risk ?: fail("请先完成风险测评")),
            o.certs, InvestorStatementModel("${base}h5/investor-statement", o.statement), o.amount, o.bank, o.contract,
            o.voucher, o.calm?.let { CalmnessModel(it) }, o.confirmed,
            o.account.shares[o.fund.id]?.let { UserPositionsModel(it.toPlainString(), frozen(o.account, o.fund.id).setScale(2).toPlainString()) })
}

/** A one-page PDF showing text (letters and digits). */
private fun pdf(text: String): ByteArray {
    val content = "BT /F1 18 Tf 60 760 Td (${text.replace(Regex("[^A-Za-z0-9 ]"), " ")}) Tj ET"
    val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.US_ASCII)
}
