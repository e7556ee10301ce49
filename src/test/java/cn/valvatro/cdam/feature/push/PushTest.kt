/*
 * Tests the app's MiPush receiver by broadcasting the SDK's intents to the app's own package and
 * then checking what it caches, logs and starts. push builds the intent with optional message and
 * permission extras, and command wraps a MiPushCommandMessage in it. cached reads the receiver's
 * state back from the latest MI_PUSH log line.
 */
package cn.valvatro.cdam.feature.push

import android.Manifest
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.feature.home.BannerWebActivity
import cn.valvatro.cdam.feature.push.xiaomi.MiPushPermissionActivity
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.Serializable

class PushTest : AppTest() {

    /** What the push service sends the app's receiver. */
    private fun push(action: String, message: Serializable? = null, permissions: Array<String>? = null) {
        // setPackage limits the broadcast to this app, so only its own receiver gets the message.
        app.sendBroadcast(Intent(action).setPackage(app.packageName)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message)
                .putExtra(PushMessageReceiver.EXTRA_PERMISSIONS, permissions))
        settle(2)
    }

    /**
     * A result of 0 is treated as success; any other value must leave the cache as it was.
     */
    private fun command(command: String, result: Long, vararg args: String) =
            push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, MiPushCommandMessage(command, args.toList(), result))

    /** The receiver's cached registration id, account, times, message, topic, alias and user account. */
    private fun cached() = ShadowLog.getLogsForTag("MI_PUSH").last().msg.substringAfter("->")

    @Test
    fun registrationAndCommandsUpdateCachedIdsOnlyOnSuccess() {
        settle()
        // The registration id is read from the "mipush" preferences under the app id key, so the
        // test does not hard-code it.
        val regId = app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString(app.getString(R.string.mipush_app_id), null)!!
        assertEquals("$regId, null, null, null, null, null, null, null", cached())

        command(MiPushClient.COMMAND_SET_ALIAS, 0, MOBILE)
        command(MiPushClient.COMMAND_SUBSCRIBE_TOPIC, 0, "news")
        command(MiPushClient.COMMAND_SET_ACCEPT_TIME, 0, "08:00", "22:00")
        // Alias, topic and both accept times fill their fields, while account, message and user
        // account stay null.
        assertEquals("$regId, null, 08:00, 22:00, null, news, $MOBILE, null", cached())

        // Failed register, alias, unsubscribe and accept-time commands change nothing, not even
        // the registration id.
        command(MiPushClient.COMMAND_REGISTER, 1, "other")
        command(MiPushClient.COMMAND_SET_ALIAS, 1, "other")
        command(MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC, 1, "other")
        command(MiPushClient.COMMAND_SET_ACCEPT_TIME, 1, "00:00", "00:00")
        assertEquals("$regId, null, 08:00, 22:00, null, news, $MOBILE, null", cached())
    }

    @Test
    fun clickedNotificationOpensWhatItsContentNames() {
        val url = "https://app.fundapp.example/bizH5/index.html#/banner"
        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, MiPushMessage().apply {
            // The content extra is JSON: a URL target opens BannerWebActivity, loading that URL.
            extra["content"] = """{"target_type":"target_type_url","target_data":"$url"}"""
        })
        val page = open(BannerWebActivity::class.java).get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.wv_web)).lastLoadedUrl)

        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, MiPushMessage().apply {
            extra["content"] = """{"target_type":"target_type_route","target_data":"/cdam/login"}"""
        })
        // A route target pointing at the login path starts no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun requiredPermissionsAreAskedFor() {
        val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        push(PushMessageReceiver.ACTION_ERROR, permissions = permissions)
        val screen = open(MiPushPermissionActivity::class.java).get()
        assertArrayEquals(permissions, shadowOf(screen).lastRequestedPermission.requestedPermissions)
        // Both permissions granted (0 is PERMISSION_GRANTED) makes the permission screen finish.
        screen.onRequestPermissionsResult(1, permissions, intArrayOf(0, 0))
        assertTrue(screen.isFinishing)
    }
}
