package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.model.AssetProofCreatedModel
import cn.valvatro.cdam.data.model.AssetProofUpdatedModel
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.response.ApiResponse
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * delCertIds, the ids of removed certs, is used only in the updated model, which is sent only for
 * action 301.
 */
internal class AssetProofMapper(private val delCertIds: List<Long>,
                       private val action: Int,
                       private val id: Long) : Function<List<ApiResponse<AliOSSFileWrapModel>>, Single<ApiResponse<String>>> {
    override fun apply(resList: List<ApiResponse<AliOSSFileWrapModel>>): Single<ApiResponse<String>> {
        return submitAssetProof(resList)
    }

    fun submitAssetProof(resList: List<ApiResponse<AliOSSFileWrapModel>>): Single<ApiResponse<String>> {
        // Both models are built before the action is checked, even though only one is sent.
        val created = AssetProofCreatedModel.fromWraps(resList)
        // toMutableList passes a new list, so fromWraps never receives the delCertIds list itself.
        val updated = AssetProofUpdatedModel.fromWraps(resList, delCertIds.toMutableList())
        // Action 300 sends the created model and action 301 the updated one; any other action
        // throws.
        return when (action) {
            300 -> RemoteApi.ApiInstance.instance().submitAssetProof(id, created)
            301 -> RemoteApi.ApiInstance.instance().submitAssetProof(id, updated)
            else -> throw IllegalArgumentException("unknown upload action -> $action")
        }
    }
}
