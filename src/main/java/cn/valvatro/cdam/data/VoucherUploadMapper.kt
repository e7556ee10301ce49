/*
 * Turns a write order response into voucher upload wraps. Each voucher file is paired with the key
 * at its index in voucherKey and code 203, and all wraps share one STS model built from the
 * response. The wraps are emitted in order as a Flowable.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.AliOSSWriteOrderModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class VoucherUploadMapper(private val voucherFiles: List<ByteArray>) :
        Function<ApiResponse<AliOSSWriteOrderModel>, Flowable<AliOSSFileWrapModel>> {
    override fun apply(response: ApiResponse<AliOSSWriteOrderModel>): Flowable<AliOSSFileWrapModel> {
        return buildVoucherFileWraps(response)
    }

    fun buildVoucherFileWraps(response: ApiResponse<AliOSSWriteOrderModel>): Flowable<AliOSSFileWrapModel> {
        // A null data throws NullPointerException before any wrap is built.
        val stsInfo = response.data!!
        val sts = AliOSSSTSModel(stsInfo.credentials, stsInfo.bucket, dir = null, region = stsInfo.region, endpoint = stsInfo.endpoint)
        val fileWraps: MutableList<AliOSSFileWrapModel> = mutableListOf()
        // voucherKey needs at least as many entries as voucherFiles, or the index lookup throws.
        voucherFiles.forEachIndexed { index, fileData ->
            fileWraps.add(AliOSSFileWrapModel(fileData, stsInfo.voucherKey[index], 203, sts))
        }
        return Flowable.fromIterable(fileWraps)
    }
}
