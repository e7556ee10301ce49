// Stand-in for the unserved Xiaomi push SDK's MiPushClient. Standing in for the device's push
// service too, registerPush answers locally: it sends the app's receiver the register result,
// with a registration id kept per app id in the app's preferences.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import java.util.UUID

object MiPushClient {
    const val COMMAND_REGISTER = "register"
    const val COMMAND_SET_ALIAS = "set-alias"
    const val COMMAND_UNSET_ALIAS = "unset-alias"
    const val COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic"
    const val COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic"
    const val COMMAND_SET_ACCEPT_TIME = "accept-time"

    /**
     * This stub ignores appKey, which the library sends along with appId when it registers with
     * the push service.
     */
    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        val prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE)
        val regId = prefs.getString(appId, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(appId, it).apply() }
        val result = MiPushCommandMessage(COMMAND_REGISTER, listOf(regId), 0)
        context.sendBroadcast(
            Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.packageName)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, result)
        )
    }
}
