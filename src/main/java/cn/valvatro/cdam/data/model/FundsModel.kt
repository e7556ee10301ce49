/*
 * Serializable page of fund items, which may be null, with paging details.
 */
package cn.valvatro.cdam.data.model

import java.io.Serializable

class FundsModel(
        val items: List<FundModel>?,
        val page: PageModel) : Serializable
