/*
 * Builds OSS clients from temporary STS credentials and offers image upload and signed-URL
 * operations on top of them. Each operation creates a fresh OSSClient from the credentials and
 * endpoint in an STS model, and all of them share the one ClientConfiguration held by this object.
 * uploadFile compresses the image first and wraps the asynchronous put in an UploadFileEmitter.
 * getUrl wraps signing in a PresignedUrlEmitter, while presignUrl signs directly on the caller's
 * thread.
 */
package cn.valvatro.cdam.data.remote

import android.content.Context
import cn.valvatro.cdam.AppHelper
import cn.valvatro.cdam.data.model.AliOSSCredentialsModel
import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.util.ImageCompressor
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

object AliOSSService {

    private val clientConfiguration = createClientConfiguration()

    private fun createClientConfiguration(): ClientConfiguration {
        return ClientConfiguration().apply {
            // Both values are in milliseconds, so the connect and socket waits are 15 seconds
            // each.
            connectionTimeout = 15 * 1000
            socketTimeout = 15 * 1000
            maxConcurrentRequest = 5
            maxErrorRetry = 2
        }
    }

    fun createOSSClient(context: Context, credentials: AliOSSCredentialsModel, endpoint: String): OSSClient {
        return OSSClient(
                context, endpoint,
                OSSStsTokenCredentialProvider(credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken),
                clientConfiguration)
    }

    /**
     * 上传图片，图片文件压缩后上传
     */
    fun uploadFile(context: Context, fileWrapData: AliOSSFileWrapModel): Flowable<ApiResponse<AliOSSFileWrapModel>> {
        val ossClient = createOSSClient(context, fileWrapData.stsModel.credentials, fileWrapData.stsModel.endpoint)
        // The size cap is 2 * 1024 * 1024 = 2,097,152 bytes. A null result throws here, before any
        // Flowable exists, so the caller gets the exception directly rather than through onError.
        val bytes = ImageCompressor.compress(fileWrapData.bytes, 2 * 1024 * 1024.toLong())
                ?: throw IllegalArgumentException("找不到图片")
        // The bucket comes from the same STS model that built the client, and the object key comes
        // from the wrapper.
        val request = PutObjectRequest(fileWrapData.stsModel.bucket, fileWrapData.key.key, bytes)
        // BUFFER holds the single success item until the subscriber requests it.
        return Flowable.create(UploadFileEmitter(ossClient, request, fileWrapData), BackpressureStrategy.BUFFER)
    }

    /**
     * 获取文件的查看url
     */
    fun getUrl(stsModel: AliOSSSTSModel, fileOssKey: String): Flowable<ApiResponse<String>> {
        val ossClient = createOSSClient(AppHelper.getApplication().applicationContext,
                stsModel.credentials, stsModel.endpoint)
        // LATEST is enough because the emitter sends only one URL.
        return Flowable.create(PresignedUrlEmitter(ossClient, stsModel, fileOssKey), BackpressureStrategy.LATEST)
    }

    fun presignUrl(stsModel: AliOSSSTSModel, fileOssKey: String): String {
        val appContext = AppHelper.getApplication().applicationContext
        val ossClient = createOSSClient(appContext, stsModel.credentials, stsModel.endpoint)
        // The URL stays valid for 30 * 60 = 1800 seconds, the same lifetime PresignedUrlEmitter
        // uses.
        return ossClient.presignConstrainedObjectURL(stsModel.bucket, fileOssKey, 30 * 60)
    }
}
