/*
 * Hosts a web page that calls native code through a JavaScript bridge, passing JSON strings that
 * Gson parses into tax models and sends to ApiRepository with a loading dialog bound to each
 * request. A successful submit advances the host activity through notifyActivityNext, a successful
 * update shows the server's message, and failures show the error message as a toast.
 */
package cn.valvatro.cdam.feature.certification

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import cn.valvatro.cdam.data.model.CertTaxModel
import cn.valvatro.cdam.data.model.TaxStatementModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.web.BaseWebFragment
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.util.ToastHelper
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_web.*

class TaxStatementFragment : BaseWebFragment() {
    override fun getFragmentID(): FragmentID = FragmentID.CERT_TAX_STATEMENT

    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The page reaches the two bridge methods through the global object named AndroidJSPlugin,
        // so renaming it breaks the page's calls.
        wv_web.addJavascriptInterface(
                WebJSInterface(this::attemptSubmit, this::attemptUpdate)
                , "AndroidJSPlugin")
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    inner class WebJSInterface(private val submitCallback: (String) -> Unit
                               , private val updateCallback: (String) -> Unit) {

        /**
         * WebView calls bridge methods off the main thread, so the callback is posted to the UI
         * thread; if the fragment has no activity, the call is dropped.
         */
        @JavascriptInterface
        fun ziguanTaxStatementSubmit(data: String) {
            activity?.runOnUiThread { submitCallback.invoke(data) }
        }

        @JavascriptInterface
        fun ziguanTaxStatementUpdate(data: String) {
            activity?.runOnUiThread { updateCallback.invoke(data) }
        }
    }

    private fun attemptSubmit(data: String) {
        Logger.d("js data->$data")
        // Gson throws here on malformed JSON, before any request exists, so SubmitErrorConsumer
        // never sees parse failures.
        Gson().fromJson(data, TaxStatementModel::class.java).let {
            // On success only the emission matters: the response body is ignored and the host
            // activity moves to its next step.
            ApiRepository.submitTaxStatement(it)
                    .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(context!!)))
                    .subscribe(Consumer<ApiResponse<String>> { notifyActivityNext() }, SubmitErrorConsumer)
        }
    }

    private fun attemptUpdate(data: String) {
        Logger.d("js data->$data")
        // Same flow as attemptSubmit, but success shows the response message instead of advancing.
        Gson().fromJson(data, CertTaxModel::class.java).let {
            ApiRepository.updateCertTax(it)
                    .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(context!!)))
                    .subscribe(UpdateSuccessConsumer, UpdateErrorConsumer)
        }
    }

    // Toasts the throwable's message; a null message is shown as the text "null" because toString
    // is called on it.
    private object SubmitErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable) {
            showSubmitError(t)
        }

        fun showSubmitError(e: Throwable) {
            ToastHelper.show(e.message.toString())
        }
    }


    private object UpdateSuccessConsumer: Consumer<ApiResponse<String>> {
        override fun accept(t: ApiResponse<String>) {
            showUpdateMessage(t)
        }

        fun showUpdateMessage(response: ApiResponse<String>) {
            ToastHelper.show(response.message.toString())
        }
    }

    private object UpdateErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable) {
            showUpdateError(t)
        }

        fun showUpdateError(e: Throwable) {
            ToastHelper.show(e.message.toString())
        }
    }

    companion object {
        val TAG: String = javaClass.simpleName!!

        val TAX_UID = "TAX_UID"
    }
}
