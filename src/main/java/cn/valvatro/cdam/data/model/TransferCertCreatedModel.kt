/*
 * POST body of createTransferCert. build keeps the keys of responses tagged 203 and skips
 * responses without data.
 */
package cn.valvatro.cdam.data.model

import cn.valvatro.cdam.data.remote.response.ApiResponse

/**
 * First upload of transfer vouchers: the object keys of the uploaded files.
 */
data class TransferCertCreatedModel(val vouchers: List<String>) {

    companion object {
        fun build(resList: List<ApiResponse<AliOSSFileWrapModel>>) =
                TransferCertCreatedModel(resList.keysOf(203))
    }
}
