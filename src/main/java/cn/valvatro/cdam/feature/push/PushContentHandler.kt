/*
 * A single shared instance, reached through getInstance, turns a push message's content into
 * navigation and keeps no state between calls.
 */
package cn.valvatro.cdam.feature.push

import cn.valvatro.cdam.helper.RouteHelper
import com.orhanobut.logger.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * 推送内容处理. The content is a JSON object naming its target the way the app's pages do:
 * "target_type" "target_type_url" opens "target_data" as a web page. Anything else is only logged.
 */
class PushContentHandler private constructor() {

    companion object {
        private val instance = PushContentHandler()

        fun getInstance() = instance
    }

    fun handle(content: String?) {
        // Null or empty content is dropped without a log.
        if (content.isNullOrEmpty()) return
        try {
            val json = JSONObject(content)
            // target_data is read before the type, so a message lacking it is logged as unreadable
            // even when its type is known.
            val data = json.getString("target_data")
            when (json.getString("target_type")) {
                "target_type_url" -> RouteHelper.toBannerDetail(data)
                else -> Logger.d("push target unknown -> $content")
            }
        } catch (e: JSONException) {
            Logger.d("push content unreadable -> $content")
        }
    }
}
