package cn.valvatro.cdam.data.model

/**
 * items may be null; page is never null.
 */
data class FundNetValueWrapModel(
        val items: List<FundValueModel>?,
        val page: PageModel)
