/*
 * Builds URLs for pages of one H5 web app. Each public method picks a route and a set of
 * parameters, and all but the tax statement pass them to buildItemDataUrl, which packs them as one
 * JSON object into a single percent-encoded itemData parameter. Because every route sits after the
 * '#', the appended query is part of the URL fragment, so the page's own router reads it and it is
 * not sent to the server.
 */
package cn.valvatro.cdam.helper

import android.net.Uri
import cn.valvatro.cdam.data.model.InvestorCollectedInfoAndIDCardModel
import com.google.gson.Gson
import com.orhanobut.logger.Logger

object H5UrlBuilder {
    private const val HOST = "https://app.fundapp.example/bizH5/index.html"
    private const val PERSON_INFO_H5 = "${HOST}#/personalInformation"
    private const val VIDEO_H5_URL = "${HOST}#/videoDetail"
    private const val RISK_ASSESSMENT = "${HOST}#/riskQuestions"
    private const val VERSION = "1.7.3"
    /**
     * Shared by the personal-information and risk-assessment URLs; the modification URL instead
     * sends the version stored in the collected info.
     */
    private val versionPair: Pair<String, String> = "version" to VERSION

    fun getVideoUrl(videoId: String): String {
        return buildItemDataUrl(VIDEO_H5_URL, mapOf("videoId" to videoId))
    }

    /**
     * 投资者信息采集地址
     * version: 当前版本号
     */
    fun getPersonalInformationUrl(realName: String, idCardNo: String, type: Int = 0): String {
        return buildItemDataUrl(PERSON_INFO_H5, mapOf("realName" to realName, "idCardNo" to idCardNo, versionPair))
    }

    /**
     * 首页（修改）投资者信息登记
     */
    fun getInvestorInfoCollectionForModification(data: InvestorCollectedInfoAndIDCardModel): String {
        val map = mutableMapOf<String, String?>(
            "realName" to data.idCardModel.name,
            "idCardNo" to data.idCardModel.idcard,
        )
        // Always "1" on this path. Any info field left null is dropped from the JSON, since Gson
        // skips null map values by default.
        map["type"] = "1"
        data.infoModel.apply {
            map["job"] = job
            map["gender"] = gender
            map["email"] = email
            map["country"] = country
            map["province"] = province
            map["city"] = city
            map["district"] = district
            map["address"] = address
            map["isActualBeneficiary"] = isActualBeneficiary
            map["isActualController"] = isActualController
            map["version"] = version
            map["extraInfo"] = extraInfo
            map["badRecordNote"] = badRecordNote
            map["beneficiaryNote"] = beneficiaryNote
            map["controllerNote"] = controllerNote
            map["hasBadRecord"] = hasBadRecord
            map["otherJob"] = otherJob
        }
        return buildItemDataUrl(PERSON_INFO_H5, map)
    }

    /**
     * 风险评估
     */
    fun getRiskAssessment(): String {
        return buildItemDataUrl(RISK_ASSESSMENT, mapOf(versionPair))
    }

    /**
     * 纳税声明
     * @param taxResidentIdentity 税收居民身份
     * @param uid 用户 id
     */
    fun getTaxStatement(taxResidentIdentity: String, uid: Int): String {
        // Builds a plain two-parameter query instead of itemData JSON, so the values are appended
        // as given and uid is written in decimal.
        var url = "${HOST}#/taxStatement"
        url += "?taxResidentIdentity="
        url += taxResidentIdentity
        url += "&uId="
        url += uid
        return url
    }

    /**
     * 风险不匹配公函
     * @param hasOrders 是否认购过当前产品 1 是 0 否
     */
    fun getRiskMisMatchLetter(realName: String, proRiskLevel: String, userRiskLevel: String, hasOrders: Boolean): String {
        // The flag is sent as the string "1" or "0", not as a JSON boolean.
        val hasOrdersInt = if (hasOrders) "1" else "0"
        return buildItemDataUrl(
            url = "${HOST}#/attentionLetter",
            params = mapOf(
                "realName" to realName,
                "proRiskLevel" to proRiskLevel,
                "hasOrders" to hasOrdersInt,
                "userRiskLevel" to userRiskLevel
            )
        )
    }

    /**
     * 风险匹配公函
     * @param hasOrders 是否认购过当前产品 1 是 0 否
     */
    fun getRiskMatchLetter(realName: String, userRiskLevel: String, fundName: String, hasOrders: Boolean): String {
        val hasOrdersInt = if (hasOrders) "1" else "0"
        return buildItemDataUrl(
            url = "${HOST}#/matchNotification",
            params = mapOf(
                "realName" to realName,
                "userRiskLevel" to userRiskLevel,
                "hasOrders" to hasOrdersInt,
                "proTitle" to fundName
            )
        )
    }

    /**
     * For example, params {"videoId" to "42"} become the JSON {"videoId":"42"}, which Uri.encode
     * turns into %7B%22videoId%22%3A%2242%22%7D, giving
     * url?itemData=%7B%22videoId%22%3A%2242%22%7D. Each stage is also written to the debug log.
     */
    fun buildItemDataUrl(url: String, params: Map<String, String?>): String {
        val json = Gson().toJson(params).apply {
            Logger.d("json->${this}")
        }
        val itemData = Uri.encode(json).apply {
            Logger.d("itemData->${this}")
        }
        return "${url}?itemData=$itemData".apply {
            Logger.d("url->${this}")
        }
    }
}
