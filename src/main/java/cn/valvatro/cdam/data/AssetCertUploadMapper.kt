/*
 * Builds the files to upload from a write order response: one wrap per asset cert file, plus the
 * two card files when includeCards is set. All wraps share one STS model made from the response's
 * credentials, bucket, region and endpoint, and they are emitted one by one as a Flowable.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.AliOSSWriteOrderModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class AssetCertUploadMapper(private val assetCertFiles: List<ByteArray>,
                            private val includeCards: Boolean,
                            private val cardPosFile: ByteArray,
                            private val cardNegFile: ByteArray) : Function<ApiResponse<AliOSSWriteOrderModel>, Flowable<AliOSSFileWrapModel>> {
    override fun apply(response: ApiResponse<AliOSSWriteOrderModel>): Flowable<AliOSSFileWrapModel> {
        return buildAssetCertFileWraps(response)
    }

    fun buildAssetCertFileWraps(response: ApiResponse<AliOSSWriteOrderModel>): Flowable<AliOSSFileWrapModel> {
        val stsInfo = response.data!!
        val sts = AliOSSSTSModel(stsInfo.credentials, stsInfo.bucket, dir = null, region = stsInfo.region, endpoint = stsInfo.endpoint)
        val fileWraps: MutableList<AliOSSFileWrapModel> = mutableListOf()
        // The index pairs each file with the key at the same position in assetCertKey, so that
        // list needs at least as many entries as assetCertFiles; each wrap gets code 202.
        assetCertFiles.forEachIndexed { index, fileData ->
            fileWraps.add(AliOSSFileWrapModel(fileData, stsInfo.assetCertKey[index], 202, sts))
        }
        if (includeCards) {
            // Card wraps come after the cert wraps: the positive file with code 200, then the
            // negative with 201.
            fileWraps.add(AliOSSFileWrapModel(cardPosFile, stsInfo.cardPosKey, 200, sts))
            fileWraps.add(AliOSSFileWrapModel(cardNegFile, stsInfo.cardNegKey, 201, sts))
        }
        return Flowable.fromIterable(fileWraps)
    }
}
