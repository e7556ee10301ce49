/*
 * Built from upload responses and the ids of removed certs, and sent as the PUT body of
 * submitAssetProof.
 */
package cn.valvatro.cdam.data.model

import cn.valvatro.cdam.data.remote.response.ApiResponse

/**
 * Edit of an asset proof: keys of the newly uploaded certs, ids of the removed certs, and the ID
 * card keys when the card images were uploaded again (null otherwise).
 */
data class AssetProofUpdatedModel(
        val certs: List<String>,
        val delCertIds: List<Long>,
        val cardPosOssKey: String?,
        val cardNegOssKey: String?) {

    companion object {
        /**
         * delCertIds must hold only numbers, or toIds throws; for example, [3, 7.0] becomes [3,
         * 7]. A side with no response tagged 200 or 201 stays null.
         */
        fun fromWraps(resList: List<ApiResponse<AliOSSFileWrapModel>>, delCertIds: List<*>) =
                AssetProofUpdatedModel(
                        resList.keysOf(202),
                        delCertIds.toIds(),
                        resList.keysOf(200).firstOrNull(),
                        resList.keysOf(201).firstOrNull())
    }
}
