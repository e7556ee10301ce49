/*
 * PUT body of updateTransferCert. build takes the keys tagged 203 and turns delVoucherIds into
 * longs, throwing if any element is not a number.
 */
package cn.valvatro.cdam.data.model

import cn.valvatro.cdam.data.remote.response.ApiResponse

/**
 * Re-upload of transfer vouchers: keys of the new files and ids of the removed vouchers.
 */
data class TransferCertUpdatedModel(
        val vouchers: List<String>,
        val delVoucherIds: List<Long>) {

    companion object {
        fun build(resList: List<ApiResponse<AliOSSFileWrapModel>>, delVoucherIds: List<*>) =
                TransferCertUpdatedModel(resList.keysOf(203), delVoucherIds.toIds())
    }
}
