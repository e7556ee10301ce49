package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * Real name and ID card number.
 */
data class IDCardModel(
        val name: String,
        val idcard: String) : Serializable
