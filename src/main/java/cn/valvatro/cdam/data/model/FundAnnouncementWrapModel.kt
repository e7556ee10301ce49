package cn.valvatro.cdam.data.model

/**
 * items may be null; page is never null.
 */
data class FundAnnouncementWrapModel(
        val items: List<AliOSSFileReadingModel>?,
        val page: PageModel)
