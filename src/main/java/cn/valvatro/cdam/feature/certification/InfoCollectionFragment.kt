/*
 * Hosts a web page whose script hands collected data to native code. The page calls
 * ziguanInfoCollectionSubmit on the "AndroidJSPlugin" object. The call is moved to the UI thread
 * and its JSON is parsed into a string map. The map is then posted through
 * ApiRepository.submitInfoCollection while a loading dialog is shown. Success advances the
 * activity, and failure shows the error message as a toast.
 */
package cn.valvatro.cdam.feature.certification

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.os.Bundle
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.BaseWebFragment
import cn.valvatro.cdam.util.ToastHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * 资料采集
 */
class InfoCollectionFragment : BaseWebFragment() {

    private val disposables = CompositeDisposable()

    override fun getFragmentID() = FragmentID.CERT_INVESTOR_INFO_COLLECTION

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The interface is registered after super.onViewCreated, so the wv_web WebView must
        // already be in the inflated view.
        view.findViewById<WebView>(R.id.wv_web)
            .addJavascriptInterface(WebJSInterface { data -> attemptSubmit(data) }, "AndroidJSPlugin")
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * submit data
     */
    private fun attemptSubmit(data: String) {
        Logger.d("js data->$data")
        // The JSON must be a flat object of strings, so {"name":"x"} becomes a one-entry map, and
        // the TypeToken keeps the generic type.
        val map = Gson().fromJson<Map<String, String>>(data, object : TypeToken<Map<String, String>>() {}.type)
        // context!! throws if the fragment has been detached before the callback runs.
        val dialog = DialogHelper.loading(context!!)
        ApiRepository.submitInfoCollection(map)
            .compose(DialogLifecycleTransformer.forDialog(dialog))
            .subscribe(Consumer<ApiResponse<String>> {
                notifyActivityNext()
            }, Consumer<Throwable> { t ->
                ToastHelper.show(t.message.toString())
            })
    }

    // Webview JS callback interface
    inner class WebJSInterface(private val callback: (String) -> Unit) {

        @JavascriptInterface
        fun ziguanInfoCollectionSubmit(data: String) {
            // Bridge methods run off the main thread, so the work is posted to the UI thread, and
            // it is dropped when no activity is attached.
            activity?.runOnUiThread { callback.invoke(data) }
        }
    }

    companion object {
        val TAG = javaClass.simpleName!!
    }
}
