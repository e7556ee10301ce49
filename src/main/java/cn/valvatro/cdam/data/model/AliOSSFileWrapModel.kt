package cn.valvatro.cdam.data.model

import cn.valvatro.cdam.data.remote.response.ApiResponse

/**
 * One file to upload: its bytes, the granted object key, a tag telling what the file is (200 ID
 * card front, 201 ID card back, 202 asset cert, 203 transfer voucher) and the STS to upload with.
 */
class AliOSSFileWrapModel(
        val bytes: ByteArray,
        val key: AliOSSWriteOrderModel.KeyModel,
        val tag: Int,
        val stsModel: AliOSSSTSModel)

/**
 * Object keys of the uploaded files tagged tag, in upload order. Responses without data are
 * skipped.
 */
internal fun List<ApiResponse<AliOSSFileWrapModel>>.keysOf(tag: Int): List<String> =
        mapNotNull { it.data }.filter { it.tag == tag }.map { it.key.key }

/**
 * Ids of removed files. Every element must be a number, or this throws ClassCastException.
 */
internal fun List<*>.toIds(): List<Long> = map { (it as Number).toLong() }
