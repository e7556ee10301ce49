/*
 * Built from upload responses. certs collects every key tagged 202, while each ID card side takes
 * the first key tagged 200 or 201, or null when that side's upload returned no data.
 */
package cn.valvatro.cdam.data.model

import cn.valvatro.cdam.data.remote.response.ApiResponse

/**
 * First submission of asset certs and ID card: the object keys of the uploaded files.
 */
data class AssetProofCreatedModel(
        val certs: List<String>,
        val cardPosOssKey: String?,
        val cardNegOssKey: String?) {

    companion object {
        fun fromWraps(resList: List<ApiResponse<AliOSSFileWrapModel>>) = AssetProofCreatedModel(
                resList.keysOf(202),
                resList.keysOf(200).firstOrNull(),
                resList.keysOf(201).firstOrNull())
    }
}
