package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * Net value of a fund published on publishDay (epoch millis).
 */
data class FundValueModel(
        val fundUnitValue: String?,
        val returnOnFund: String?,
        val publishDay: Long?) : Serializable
