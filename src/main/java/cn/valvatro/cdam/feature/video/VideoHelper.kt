/*
 * Loads a video for the current screen and manages its web view full-screen mode. Full-screen
 * queries and the client are passed on to a WebViewFullScreenHelper built from the constructor's
 * views. fetchData reads the video id and voucher from the launching intent and calls
 * NetApi.getVideo with a loading dialog bound to the request. The response goes to SuccessConsumer
 * and any error to ErrorConsumer. checkNetEnvironment is independent and only warns when the
 * device is off WiFi.
 */
package cn.valvatro.cdam.feature.video

import android.view.View
import android.view.ViewGroup
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.VideoModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.WebViewFullScreenHelper
import cn.valvatro.cdam.util.NetworkUtils
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class VideoHelper(
    private val activity: BaseActivity,
    private val portraitViews: List<View>,
    private val fullScreenContainer: ViewGroup
) {

    /**
     * Built on first use, so whichever of fullScreenClient, isFullScreen or exitFullScreen runs
     * first creates the helper.
     */
    private val fullScreenHelper by lazy {
        WebViewFullScreenHelper(activity, portraitViews, fullScreenContainer)
    }

    val fullScreenClient by lazy {
        fullScreenHelper.fullScreenClient
    }

    fun isFullScreen(): Boolean {
        return fullScreenHelper.isFullScreen()
    }

    fun exitFullScreen() {
        fullScreenHelper.exitFullScreen()
    }

    fun fetchData(videoType: String, onSuccess: (VideoModel) -> Unit): Disposable {
        // A missing extra gives -1 for the id and null for the voucher, and both are sent to the
        // API unchanged.
        val videoId = activity.intent.getLongExtra("video_id", -1)
        val voucherNo = activity.intent.getStringExtra("voucher_no")

        // The loading dialog shows while the request runs; the caller owns the returned Disposable
        // and must dispose it.
        return NetApi.getVideo(videoType, videoId, voucherNo).compose(
            DialogLifecycleTransformer.bindDialog(
                DialogHelper.loading(
                    activity
                )
            )
        ).subscribe(SuccessConsumer(onSuccess), ErrorConsumer)
    }

    /**
     * 非WiFi环境时弹出提示
     */
    fun checkNetEnvironment() {
        if (!NetworkUtils.isWifi(activity)) {
            val msg = activity.getString(R.string.video_wifi_reminder)
            val confirm = activity.getString(R.string.video_continue)
            // Only sets the dialog text and shows it; no confirm action is attached here.
            DialogHelper.prompt(activity, content = msg, confirmText = confirm)
                .show()
        }
    }

    private class SuccessConsumer(val onSuccess: (VideoModel) -> Unit) :
        Consumer<ApiResponse<VideoModel>> {
        override fun accept(response: ApiResponse<VideoModel>) {
            // A response with null data counts as a failure: a toast is shown and onSuccess is not
            // called.
            if (response.data == null) {
                ToastHelper.showToastRes(R.string.error_get_data_failed)
            } else {
                onSuccess(response.data!!)
            }
        }
    }

    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            // A null message becomes the text "null" through Kotlin's nullable toString.
            ToastHelper.showToast(error.message.toString())
        }
    }

}
