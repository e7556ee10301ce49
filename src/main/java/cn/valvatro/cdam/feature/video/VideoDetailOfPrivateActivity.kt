/*
 * Shows a private video's detail screen. After the layout is set, the portrait WebView gets
 * VideoHelper's fullscreen chrome client, and the helper fetches the video model. Binding that
 * model fills the topic, date, speakers and duration and loads the player page into the WebView.
 * The helper switches between the portrait views and the fullscreen container, and the WebView
 * follows the activity's resume, pause and destroy.
 */
package cn.valvatro.cdam.feature.video

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.model.VideoModel
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.util.TimeUtils
import io.reactivex.disposables.CompositeDisposable

class VideoDetailOfPrivateActivity : BaseActivity() {

  private val disposables = CompositeDisposable()

  /**
   * Lazy so the views are looked up on first use, which must come after setContentView in
   * onCreate.
   */
  private val helper: VideoHelper by lazy {
    VideoHelper(this,
        listOf(findViewById<ScrollView>(R.id.sv_video_portrait), findViewById<View>(R.id.include_tel_consultation)),
        findViewById<FrameLayout>(R.id.video_fullscreen))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_video_detail_of_private)
    initToolbar(true)
    WebFragmentFactory.initWebView(this, findViewById(R.id.wv_video_portrait), findViewById(R.id.tv_video_loading))
    // Set after initWebView, so this client replaces any set there.
    findViewById<WebView>(R.id.wv_video_portrait).webChromeClient = helper.fullScreenClient

    findViewById<View>(R.id.include_tel_consultation).setOnClickListener {
      DialogHelper.telConsultation(this).show()
    }
    val disposable = helper.fetchData("study", { data: VideoModel ->
      bindVideoModel(data)
    })
    // Held so onDestroy can dispose the fetch if it is still running.
    disposables.add(disposable)
    helper.checkNetEnvironment()
  }

  override fun onResume() {
    super.onResume()
    findViewById<WebView>(R.id.wv_video_portrait).onResume()
    // A landscape request is kept, and any other requested orientation is reset to portrait on
    // each resume.
    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

  override fun onPause() {
    findViewById<WebView>(R.id.wv_video_portrait).onPause()
    super.onPause()
  }

  override fun onDestroy() {
    // Fullscreen views are detached and the WebView stopped before it is destroyed, and pending
    // fetches are disposed last.
    findViewById<FrameLayout>(R.id.video_fullscreen).removeAllViews()
    findViewById<WebView>(R.id.wv_video_portrait).stopLoading()
    findViewById<WebView>(R.id.wv_video_portrait).destroy()
    disposables.dispose()
    super.onDestroy()
  }

  private fun bindVideoModel(model: VideoModel) {
    findViewById<TextView>(R.id.tv_video_topic).text = model.title
    // toLong throws if publishDate is not a whole number.
    findViewById<TextView>(R.id.tv_video_date).text = TimeUtils.parseFormatted(model.publishDate.toLong(), "yyyy-MM-dd")
    findViewById<TextView>(R.id.tv_video_speakers).text = model.speaker
    findViewById<TextView>(R.id.tv_video_duration).text = model.videoLength
    findViewById<WebView>(R.id.wv_video_portrait).loadUrl(H5UrlBuilder.getVideoUrl(model.videoExtId))
  }

  override fun onBackPressed() {
    // When isFullScreen returns true, back leaves fullscreen instead of closing the
    // activity.
    helper.run { if (this.isFullScreen()) this.exitFullScreen() else super@VideoDetailOfPrivateActivity.onBackPressed() }
  }
}
