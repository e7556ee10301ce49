/*
 * Shows a product video detail screen, with an embedded web view that plays the video and text
 * views for its details. onCreate sets up the web view, hands its full-screen requests to the
 * helper, starts the "product" fetch whose result goes to handleData, and checks the network.
 * handleData fills the views, loads the video page and stores the fund id. The appointment request
 * later sends that id. All subscriptions share one CompositeDisposable, which is disposed in
 * onDestroy.
 */
package cn.valvatro.cdam.feature.video

import android.content.pm.ActivityInfo
import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.VideoModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.util.TimeUtils
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_video_detail_of_product.*

/**
 * 产品视频详情页面
 */
class VideoDetailOfProductActivity : BaseActivity() {

    // Holds the fetch and appointment subscriptions so that onDestroy can dispose of them
    // together.
    private val disposables = CompositeDisposable()

    // Lazy because the synthetic views exist only after setContentView; the first use in onCreate
    // comes after the layout is set.
    private val helper by lazy {
        VideoHelper(this, listOf(sv_video_portrait, layout_btn), video_fullscreen)
    }

    // Stays null until handleData runs, or when the model has no fund; toAppointment then sends
    // -1.
    private var fundId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_detail_of_product)
        initToolbar(true)

        WebFragmentFactory.initWebView(this, wv_video_portrait, tv_video_loading)
        wv_video_portrait.webChromeClient = helper.fullScreenClient

        include_tel_consultation.setOnClickListener {
            DialogHelper.telConsultation(this).show()
        }

        btn_appointment_financial_planner.setOnClickListener {
            showAppointmentOfFinancialPlanner()
        }

        disposables.add(helper.fetchData("product", ::handleData))

        helper.checkNetEnvironment()
    }

    override fun onResume() {
        super.onResume()
        wv_video_portrait.onResume()
        // A landscape orientation is kept, for full-screen playback; any other orientation is
        // forced back to portrait.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onPause() {
        wv_video_portrait.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Detaches any full-screen video view before the web view is stopped and destroyed.
        video_fullscreen.removeAllViews()
        wv_video_portrait.run {
            stopLoading()
            destroy()
        }
        disposables.dispose()
        super.onDestroy()
    }

    private fun handleData(model: VideoModel) {
        fundId = model.fund?.id
        tv_video_topic.text = model.title
        tv_video_password.text = model.videoPassword
        tv_video_date.text = TimeUtils.parseFormatted(model.publishDate.toLong(), "yyyy-MM-dd")
        tv_video_address.text = model.position
        tv_video_speakers.text = model.speaker
        tv_video_duration.text = model.videoLength
        wv_video_portrait.loadUrl(H5UrlBuilder.getVideoUrl(model.videoExtId))
    }

    override fun onBackPressed() {
        // A back press first leaves full screen, and only a later press closes the activity.
        if (helper.isFullScreen()) {
            helper.exitFullScreen()
        } else {
            super.onBackPressed()
        }
    }

    private fun showAppointmentOfFinancialPlanner() {
        val title = getString(R.string.video_appointment_of_financial_planner)
        val message = getString(R.string.video_appointment_call_back_soon)
        val positiveText = getString(R.string.video_appointment_right_now)
        DialogHelper.prompt(this, title, message, confirmText = positiveText) {
            disposables.addAll(toAppointment())
        }.show()
    }

    // The request runs under a loading dialog that DialogLifecycleTransformer binds to it.
    private fun toAppointment() =
            ApiRepository.appointmentOfFinancialPlanner(fundId ?: -1L)
                    .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(this)))
                    .subscribe(AppointmentSuccessHandler, Consumer {
                        // Errors that ErrorHandler does not handle fall back to a toast of the
                        // message; a null message shows as "null".
                        if (!ErrorHandler.handle(it, this)) {
                            ToastHelper.showToast(it.message.toString())
                        }
                    })

    // Stateless, so a single object serves every appointment response.
    private object AppointmentSuccessHandler : Consumer<ApiResponse<String>> {
        override fun accept(response: ApiResponse<String>) {
            ToastHelper.showToast(R.string.video_appointment_success)
        }
    }

}
