// Stand-in for the unserved Xiaomi push SDK's PushMessageReceiver: a BroadcastReceiver that hands
// what the push service sends (the extra EXTRA_MESSAGE of its ACTION_* intents) to its callbacks.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

abstract class PushMessageReceiver : BroadcastReceiver() {

    companion object {
        /** A MiPushMessage (pass-through if its passThrough is 1, else a clicked notification) or a MiPushCommandMessage. */
        const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
        /** A MiPushMessage whose notification was shown. */
        const val ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED"
        /** The permissions (EXTRA_PERMISSIONS, a String array) the service lacks. */
        const val ACTION_ERROR = "com.xiaomi.mipush.ERROR"
        const val EXTRA_MESSAGE = "mipush_message"
        const val EXTRA_PERMISSIONS = "mipush_permissions"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getSerializableExtra(EXTRA_MESSAGE)
        when (intent.action) {
            ACTION_MESSAGE_ARRIVED -> onNotificationMessageArrived(context, message as MiPushMessage?)
            ACTION_ERROR -> onRequirePermissions(context, intent.getStringArrayExtra(EXTRA_PERMISSIONS))
            ACTION_RECEIVE_MESSAGE -> when {
                message is MiPushCommandMessage && message.command == MiPushClient.COMMAND_REGISTER ->
                    onReceiveRegisterResult(context, message)
                message is MiPushCommandMessage -> onCommandResult(context, message)
                message is MiPushMessage && message.passThrough == 1 -> onReceivePassThroughMessage(context, message)
                message is MiPushMessage -> onNotificationMessageClicked(context, message)
            }
        }
    }

    abstract fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?)

    abstract fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?)

    abstract fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?)

    abstract fun onCommandResult(context: Context?, message: MiPushCommandMessage?)

    abstract fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?)

    open fun onRequirePermissions(context: Context?, permissions: Array<out String>?) {
        Log.w("MiPush", "permissions required: ${permissions?.joinToString()}")
    }
}
