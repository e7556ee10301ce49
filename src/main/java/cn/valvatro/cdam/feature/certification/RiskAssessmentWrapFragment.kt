/*
 * Shows a web page and accepts a JSON string that the page's JavaScript sends through a bridge
 * registered on the WebView. The string is parsed into a string map and sent to the
 * risk-evaluation API while a loading dialog is shown. On success the activity is told to move on;
 * on failure the error message is toasted. Because the bridge method runs off the UI thread, it
 * posts the callback to the UI thread. Subscriptions are kept in a shared container that is
 * cleared when the view is destroyed.
 */
package cn.valvatro.cdam.feature.certification

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.BaseWebFragment
import cn.valvatro.cdam.util.ToastHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable

class RiskAssessmentWrapFragment : BaseWebFragment() {

    private val disposables = CompositeDisposable()

    override fun getFragmentID() = FragmentID.CERT_RISK_ASSESSMENT_WRAP

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Page script must call window.AndroidJSPlugin1.ziguanRiskEvaluationSubmit(json) to reach
        // attemptSubmit.
        view.findViewById<WebView>(R.id.wv_web).addJavascriptInterface(WebJSInterface { data -> attemptSubmit(data) }, "AndroidJSPlugin1")

    }

    override fun onDestroyView() {
        // Disposing before super stops an in-flight submission from calling back into a destroyed
        // view.
        disposables.clear()
        super.onDestroyView()
    }

    private fun attemptSubmit(data: String) {

        Logger.d("js data->$data")

        val gson = Gson()
        // The payload must be a flat JSON object, e.g. {"q1":"A"}; nested objects or arrays as
        // values make Gson throw here.
        val map = gson.fromJson<Map<String, String>>(data, object : TypeToken<Map<String, String>>() {}.type)

        val dialog = DialogHelper.loading(context!!)
        ApiRepository.submitRiskEvaluation(map)
                .compose(DialogLifecycleTransformer.bindDialog(dialog))
                .subscribe({ response ->

                    notifyActivityNext()

                }, { t -> ToastHelper.showToast(t.message.toString()) }).also { disposables.add(it) }
    }

    // Bridge exposed to the page's JavaScript; forwards the submitted JSON
    inner class WebJSInterface(private val callback: (data: String) -> Unit) {
        @JavascriptInterface
        fun ziguanRiskEvaluationSubmit(data: String) {
            // If the fragment is detached, activity is null and the submitted data is silently
            // dropped.
            activity?.runOnUiThread { callback(data) }
        }
    }

    companion object {
        private val TAG = javaClass.simpleName!!
    }

}
