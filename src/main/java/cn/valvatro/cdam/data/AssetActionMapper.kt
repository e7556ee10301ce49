/*
 * Turns a response whose data holds a fee string into a submit request. apply hands the response
 * to submitAssetAction, which reads the fee from res.data.result and pairs it with the amount and
 * share given at construction. It then calls submitBuy or submitSell on the RemoteApi instance for
 * id, depending on action.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.StringModel
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.response.ApiResponse
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class AssetActionMapper(private val amount: String, private val share: String,
                        private val action: Int,
                        private val id: Long) : Function<ApiResponse<StringModel>, Flowable<ApiResponse<String>>> {
    override fun apply(res: ApiResponse<StringModel>): Flowable<ApiResponse<String>> {
        return submitAssetAction(res)
    }

    fun submitAssetAction(res: ApiResponse<StringModel>): Flowable<ApiResponse<String>> {
        // A null data throws NullPointerException here, before any request is made.
        val fee: String = res.data!!.result
        val params = mapOf(
                "amount" to amount,
                "fee" to fee,
                "share" to share
        )
        // Only 300 and 301 are accepted; any other action throws when the mapper runs, not when it
        // is built.
        return when (action) {
            300 ->
                RemoteApi.ApiInstance.instance().submitBuy(id, params)
            301 ->
                RemoteApi.ApiInstance.instance().submitSell(id, params)
            else -> throw IllegalArgumentException("unknown action -> $action")
        }
    }
}
