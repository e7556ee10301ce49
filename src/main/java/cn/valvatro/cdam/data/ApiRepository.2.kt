package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.model.TransferCertCreatedModel
import cn.valvatro.cdam.data.model.TransferCertUpdatedModel
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.response.ApiResponse
import io.reactivex.Single
import io.reactivex.functions.Function

class ApiRepository {

    /**
     * uploadFiles & modify/create cert
     */
    class CertUploadMapper
    /**
     * Runs as an Rx Function after the file uploads finish. The action picks create (300) or
     * update (301) of the cert with this id.
     */
    constructor(
            private val list: MutableList<*>,
            private val action: Int,
            private val id: Long
    ) : Function<List<ApiResponse<AliOSSFileWrapModel>>, Single<ApiResponse<String>>> {

        override fun apply(resList: List<ApiResponse<AliOSSFileWrapModel>>): Single<ApiResponse<String>> {
            return upload(resList)
        }

        fun upload(resList: List<ApiResponse<AliOSSFileWrapModel>>): Single<ApiResponse<String>> {
            val createParams = TransferCertCreatedModel.build(resList)
            // toMutableList copies list, so the builder never receives the caller's list itself.
            val updatedParams = TransferCertUpdatedModel.build(resList, list.toMutableList())
            // Any action other than 300 or 301 throws IllegalArgumentException from apply, which
            // ends the stream with an error.
            return when(action) {
                300 -> RemoteApi.ApiInstance.get().createTransferCert(id, createParams)
                301 -> RemoteApi.ApiInstance.get().updateTransferCert(id, updatedParams)
                else -> throw IllegalArgumentException("unknown upload action -> $action")
            }
        }
    }
}
