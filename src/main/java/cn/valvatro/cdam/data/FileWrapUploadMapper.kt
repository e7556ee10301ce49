/*
 * Maps each file wrap to its upload: apply passes the wrap and the context given at construction
 * to AliOSSService.uploadFile and returns that Flowable unchanged, so each response it emits
 * carries an AliOSSFileWrapModel.
 */
package cn.valvatro.cdam.data

import android.content.Context
import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.remote.AliOSSService
import cn.valvatro.cdam.data.remote.response.ApiResponse
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class FileWrapUploadMapper(private val context: Context) : Function<AliOSSFileWrapModel, Flowable<ApiResponse<AliOSSFileWrapModel>>> {
    override fun apply(fileWrap: AliOSSFileWrapModel): Flowable<ApiResponse<AliOSSFileWrapModel>> {
        return uploadFileWrap(fileWrap)
    }

    fun uploadFileWrap(fileWrap: AliOSSFileWrapModel): Flowable<ApiResponse<AliOSSFileWrapModel>> {
        return AliOSSService.uploadFile(context, fileWrap)
    }
}
