/*
 * Builds a fixed set of string parameters that describe the app and device, stores them as one
 * JSON string in a preferences file, and turns that string back into a map. load returns only what
 * the latest save stored, so values such as requestTime reflect when save ran, not when load is
 * called.
 */
package cn.valvatro.cdam.data.local

import android.os.Build
import cn.valvatro.cdam.utils.AppInfoUtils
import cn.valvatro.cdam.util.AppUtils
import cn.valvatro.cdam.utils.DeviceUtils
import cn.valvatro.cdam.util.SPUtils
import org.json.JSONObject

object BaseRequestParams {

    private const val prefsName = "sp_base_request_params"
    private const val paramsKey = "params"
    private fun buildParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.set("requestTime", System.currentTimeMillis().toString())
        params.set("version", AppUtils.getAppVersionName().orEmpty())
        params.set("buildNo", 254.toString())
        params.set("rooted", DeviceUtils.isRoot.toString())
        params.set("platform", "Android")
        params.set("app", "asset_mngmnt")
        params.set("deviceIdentity", DeviceUtils.uidWithSave)
        params.set("locale", "zh_CN")
        params.set("deviceName", "${Build.BRAND}-${Build.MODEL}")
        params.set("appSystem", buildAppSystem())
        return params
    }

    /**
     * With app name X and version 1.0 on Android 10 this gives "X:1.0 - Android:10"; if either app
     * value is null it is just "Android:10".
     */
    private fun buildAppSystem(): String {
        val osVersion = "Android:${Build.VERSION.RELEASE}"
        if (AppInfoUtils.appName() != null && AppInfoUtils.appVersion() != null) {
            return "${AppInfoUtils.appName()}:${AppInfoUtils.appVersion()} - $osVersion"
        }
        return osVersion
    }

    /**
     * Stores the current request params as JSON in the preferences.
     */
    fun save() {
        val json = JSONObject(buildParams())
        SPUtils.getInstance(prefsName).put(paramsKey, json.toString())
    }

    fun load(): Map<String, String> {
        val params = HashMap<String, String>()
        val paramsJsonString = SPUtils.getInstance(prefsName).getString(paramsKey)
        val paramsJsonObject = JSONObject(paramsJsonString)
        val keys = paramsJsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The cast relies on buildParams putting only String values, which save keeps as
            // strings in the JSON.
            params.set(key, paramsJsonObject.get(key) as String)
        }
        return params
    }
}
