/*
 * Unwraps an OSS STS response: its data goes to the callback, otherwise a failure toast shows.
 */
package cn.valvatro.cdam.feature.purchase

import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.functions.Consumer

internal class OssStsResponseConsumer(
    private val callback: (AliOSSSTSModel) -> Unit
) : Consumer<ApiResponse<AliOSSSTSModel>> {

    override fun accept(res: ApiResponse<AliOSSSTSModel>) {
        res.data?.let {
            callback.invoke(it)
        } ?: {
            ToastHelper.show(R.string.error_get_data_failed_and_contact)
        }()
    }
}
