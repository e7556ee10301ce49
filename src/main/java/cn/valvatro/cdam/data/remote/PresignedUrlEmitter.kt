/*
 * Signs an object URL with a thirty-minute lifetime when subscribed. It emits the URL as one
 * successful ApiResponse and then completes.
 */
package cn.valvatro.cdam.data.remote

import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.remote.exception.ApiException
import cn.valvatro.cdam.data.remote.response.ApiCode
import cn.valvatro.cdam.data.remote.response.ApiResponse
import com.alibaba.sdk.android.oss.OSSClient
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * 获取对象的可访问地址
 * */
class PresignedUrlEmitter(private val client: OSSClient,
                          private val stsModel: AliOSSSTSModel,
                          private val fileOssKey: String)
    : FlowableOnSubscribe<ApiResponse<String>> {

    override fun subscribe(subscriber: FlowableEmitter<ApiResponse<String>>) {
        try {
            // Signing runs synchronously on the subscribing thread. Any exception goes to onError
            // as an ApiException carrying the unknown-error code and the original message.
            val url = client.presignConstrainedObjectURL(stsModel.bucket, fileOssKey, 30 * 60)
            // The response timestamp is the moment of signing, in epoch milliseconds.
            subscriber.onNext(ApiResponse(ApiCode.SUCCESS.code, url, "success", System.currentTimeMillis()))
            subscriber.onComplete()
        } catch (e: Exception) {
            subscriber.onError(ApiException(ApiCode.ERROR_UNKNOWN.code, e.message))
        }
    }
}
