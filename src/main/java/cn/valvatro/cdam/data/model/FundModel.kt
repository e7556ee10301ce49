/*
 * Id and name of a fund, as OrderCreationPreModel and VideoModel carry it.
 */
package cn.valvatro.cdam.data.model

import java.io.Serializable

data class FundModel(
        val id: Long,
        val fundName: String) : Serializable
