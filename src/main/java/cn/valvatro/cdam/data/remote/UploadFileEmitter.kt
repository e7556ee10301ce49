/*
 * Starts an asynchronous OSS put when subscribed and turns the SDK callback into Flowable events.
 * On success it emits one ApiResponse holding the original file wrapper and then completes. On
 * failure it emits an ApiException. Events arrive on the SDK's callback thread rather than the
 * subscribing one.
 */
package cn.valvatro.cdam.data.remote

import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.remote.exception.ApiException
import cn.valvatro.cdam.data.remote.response.ApiCode
import cn.valvatro.cdam.data.remote.response.ApiResponse
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.orhanobut.logger.Logger
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * 上传文件
 * */
class UploadFileEmitter(private val client: OSSClient,
                        private val request: PutObjectRequest,
                        private val fileWrapData: AliOSSFileWrapModel) : FlowableOnSubscribe<ApiResponse<AliOSSFileWrapModel>> {

    override fun subscribe(subscriber: FlowableEmitter<ApiResponse<AliOSSFileWrapModel>>) {
        client.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                Logger.d("upload file failed -> ${serviceException?.message}")
                // A service error keeps the server's error code and raw message. A client-side
                // failure, such as a network error, gets the unknown-error code and a null
                // message, because clientException is never read.
                subscriber.onError(ApiException(if (serviceException != null) serviceException.errorCode else ApiCode.ERROR_UNKNOWN.code,
                        serviceException?.rawMessage))
            }

            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                Logger.d("upload file success -> ${result?.toString()}")
                // The wrapper is emitted unchanged, so callers get back the key they uploaded to,
                // not anything from the put result.
                subscriber.onNext(ApiResponse(ApiCode.SUCCESS.code, fileWrapData,
                        "success", System.currentTimeMillis()))
                subscriber.onComplete()
            }
        })
    }
}
