/*
 * Receives callbacks from the Xiaomi push SDK: notification and pass-through messages are logged,
 * and a clicked notification's "content" extra is forwarded to PushContentHandler. Command and
 * registration results update per-instance fields, but only when the result code is 0. Those
 * fields are read back only by the no-message branch of log. When the SDK asks for permissions on
 * Android M or later, the receiver launches MiPushPermissionActivity with the requested permission
 * names.
 */
package cn.valvatro.cdam.feature.push.xiaomi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import cn.valvatro.cdam.feature.push.PushContentHandler
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class MiPushReceiver : PushMessageReceiver() {
    companion object {
        private const val TAG = "MI_PUSH"
    }

    /**
     * The registration id, alias, topic and accept-time fields take the first or second argument
     * of a successful command.
     */
    private var mRegId: String? = null
    private var mAlias: String? = null
    private var mStartTime: String? = null
    private var mEndTime: String? = null
    private var mAccount: String? = null
    private var mTopic: String? = null
    private var mMessage: String? = null
    private var mUserAccount: String? = null

    /**
     * With a message, this logs its fields at debug level plus the "content" extra at error level;
     * without one, it dumps the stored fields.
     */
    private fun log(what: String, message: MiPushMessage? = null) {
        if (message != null) {
            Log.d(
                TAG,
                what +
                " -> " +
                message + ", title -> " + message.title +
                ", content ->" +
                message.content + ", topic -> " + message.topic + ", alias -> " + message.alias + ", extra -> " + message.extra + ", desc -> " + message.description + ", through -> " + message.passThrough
            )
            Log.e(TAG, "body->" + message.extra["content"])
        } else {
            Log.e(
                TAG,
                what + "->" + mRegId + ", " + mAccount + ", " + mStartTime + ", " + mEndTime + ", " + mMessage + ", " + mTopic + ", " + mAlias + ", " + mUserAccount
            )
        }
    }

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        log("onReceivePassThroughMessage", message)
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        log("onNotificationMessageClicked", message)
        // The safe calls pass null to handle when the message, its extra map or the "content" key
        // is missing.
        PushContentHandler.getInstance().handle(message?.extra?.get("content"))
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        log("onNotificationMessageArrived", message)
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        // The message must be non-null, because !! throws otherwise.
        val command = message!!.command
        val cmdArgs = message.commandArguments
        // For example, arguments ["abc"] give arg1 "abc" and arg2 null, and a null or empty list
        // gives null for both.
        val arg1 = if (cmdArgs != null && cmdArgs.size > 0) cmdArgs[0] else null
        val arg2 = if (cmdArgs != null && cmdArgs.size > 1) cmdArgs[1] else null
        // A non-zero result code leaves the previous value in place, but the outcome is still
        // logged after the when.
        when {
            MiPushClient.COMMAND_REGISTER == command -> {
                if (message.resultCode == 0L) {
                    mRegId = arg1
                }
            }
            MiPushClient.COMMAND_SET_ALIAS == command -> {
                if (message.resultCode == 0L) {
                    mAlias = arg1
                }
            }
            MiPushClient.COMMAND_UNSET_ALIAS == command -> {
                if (message.resultCode == 0L) {
                    mAlias = arg1
                }
            }
            MiPushClient.COMMAND_SUBSCRIBE_TOPIC == command -> {
                if (message.resultCode == 0L) {
                    mTopic = arg1
                }
            }
            MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC == command -> {
                if (message.resultCode == 0L) {
                    mTopic = arg1
                }
            }
            // Accept time is the only command that uses two arguments: the first is stored as the
            // start and the second as the end.
            MiPushClient.COMMAND_SET_ACCEPT_TIME == command -> {
                if (message.resultCode == 0L) {
                    mStartTime = arg1
                    mEndTime = arg2
                }
            }
            else -> {

            }
        }
        log("onCommandResult")
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        val command = message!!.command
        val cmdArgs = message.commandArguments
        val arg1 = if (cmdArgs != null && cmdArgs.size > 0) cmdArgs[0] else null
        val arg2 = if (cmdArgs != null && cmdArgs.size > 1) cmdArgs[1] else null
        // This mirrors the register branch of onCommandResult.
        if (MiPushClient.COMMAND_REGISTER == command) {
            if (message.resultCode == 0L) {
                mRegId = arg1
            }
        }
        log("onReceiveRegisterResult")
    }

    override fun onRequirePermissions(context: Context?, permissions: Array<out String>?) {
        super.onRequirePermissions(context, permissions)
        // The activity is launched only if both the device and the app's target SDK are at least M
        // (API 23). Otherwise only the superclass handling runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context!!.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                Log.e(TAG, "to grand permission")
                val intent = Intent()
                // The requested permission names reach the activity under the "permissions" key.
                intent.putExtra("permissions", permissions)
                intent.component = ComponentName(context.packageName, MiPushPermissionActivity::class.java.getCanonicalName())
                // FLAG_ACTIVITY_NEW_TASK is required because the context here is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                context.startActivity(intent)
            }
        }
    }
}
