/*
 * Fetches a PDF from the URL in the intent and renders it in the layout's PDF view. The request is
 * bound to a loading dialog. The fetched result is turned into a stream through CacheHelper before
 * it is drawn, and every failure ends in the same error toast. The subscription is kept in a
 * disposable set that is cleared in onDestroy.
 */
package cn.valvatro.cdam.helper.web

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.local.CacheHelper
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import com.github.barteksc.pdfviewer.PDFView
import io.reactivex.disposables.CompositeDisposable

class PDFViewActivity: BaseActivity() {
    /**
     * Holds the fetch subscription so onDestroy can cancel it.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfview)
        initToolbar(true)
        intent.getStringExtra("page_title")?.also {
            title = it
        }
        // A missing title is tolerated, but a missing URL closes the activity. The return exits
        // onCreate from inside the also block.
        intent.getStringExtra("web_url").also {
            if (it == null) {
                ToastHelper.show(R.string.error_get_url_failed)
                finish()
                return
            }
            val disposable = ApiRepository.fetchPdf(it)
                .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(this)))
                .subscribe({ res ->
                    val input = CacheHelper.getPdf(res)
                    // A null stream from the cache gets the same message as a failed request.
                    if (input == null) {
                        ToastHelper.show(R.string.error_get_data_failed_and_contact)
                    } else {
                        findViewById<PDFView>(R.id.pdf_view)
                            .fromStream(input)
                            .load()
                    }
                }, {
                    ToastHelper.show(R.string.error_get_data_failed_and_contact)
                })
            disposables.add(disposable)
        }
    }

    override fun onDestroy() {
        // Disposing stops a late result from reaching views of a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
