/*
 * Tests the Mine tab and the screens opened from its settings, using AccountScreens helpers that
 * click, type, read text and confirm dialogs on a view root. It checks the login gate on the Mine
 * entries and the settings rows for password, permissions, investor certification and account
 * cancellation. It runs the whole pattern-lock cycle of set, modify, forget and cancel, and checks
 * the password change and the permission states. Most scenarios start from settings(), which logs
 * in, clicks the Mine tab's setting row and takes the started MySettingActivity.
 */
package cn.valvatro.cdam.feature.mine

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.User
import cn.valvatro.cdam.feature.auth.AccountScreens
import cn.valvatro.cdam.feature.auth.LoginActivity
import cn.valvatro.cdam.feature.auth.PatternLockFragment
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.feature.certification.InvestorCertModificationActivity
import cn.valvatro.cdam.feature.certification.InvestorCertificationActivity
import cn.valvatro.cdam.feature.mine.order.MyOrderActivity
import cn.valvatro.cdam.feature.mine.position.MyPositionActivity
import cn.valvatro.cdam.feature.mine.setting.MySettingActivity
import cn.valvatro.cdam.feature.mine.setting.PasswordModifyActivity
import cn.valvatro.cdam.feature.mine.setting.PatternLockActivity
import cn.valvatro.cdam.feature.mine.setting.SystemPermissionActivity
import cn.valvatro.cdam.view.SettingItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MineSettingTest : AccountScreens() {

    /** Logs in and opens settings from the Mine tab. */
    private fun settings(): ActivityController<MySettingActivity> {
        logIn()
        mineTab().root.click(R.id.tv_setting)
        return open(MySettingActivity::class.java)
    }

    @Test
    fun mineTabSendsLoggedOutUserThroughTheLoginDialogAndOpensEntriesWhenLoggedIn() {
        // The user is saved with null as its second argument and pattern 0124; after the login
        // prompt is confirmed, the stored pattern code must be null.
        UserRepository.saveUser(MOBILE, User(MOBILE, null, patternLockCode = "0124"))
        UserRepository.setCurrentMobile(MOBILE)
        with(mineTab().root) {
            assertEquals(str(R.string.setting_please_login), text(R.id.tv_avatar_mobile))
            // Advisory works without login: confirming its dialog starts an ACTION_DIAL intent.
            click(R.id.tv_advisory)
            confirmDialog()
            assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
            // Each of these rows only raises the login prompt and starts nothing, as the null
            // check after the loop shows.
            for (id in listOf(R.id.tv_setting, R.id.tv_position, R.id.tv_order, R.id.layout_avatar)) {
                click(id)
                assertTrue(str(R.string.auth_to_login_prompt) in dialogTexts())
            }
        }
        assertNull(shadowOf(app).nextStartedActivity)
        confirmDialog()
        nextStarted(LoginActivity::class.java)
        assertNull(UserRepository.getCurrentUser()!!.patternLockCode)

        logIn()
        with(mineTab().root) {
            // Once the user is logged in, the header shows the mobile number with its middle
            // digits masked.
            assertEquals("138****5678", text(R.id.tv_avatar_mobile))
            mapOf(R.id.tv_setting to MySettingActivity::class.java, R.id.tv_position to MyPositionActivity::class.java,
                    R.id.tv_order to MyOrderActivity::class.java).forEach { (id, type) -> click(id); nextStarted(type) }
        }
    }

    @Test
    fun settingsOpenPasswordPermissionCertificationAndAccountCancellation() = with(settings().get().root) {
        click(R.id.tv_setting_password)
        nextStarted(PasswordModifyActivity::class.java)
        click(R.id.tv_setting_permission)
        nextStarted(SystemPermissionActivity::class.java)
        click(R.id.tv_setting_investor_cert)
        // Before real-name submission the row opens certification with cert_status PROMISED. After
        // submitRealName the same row opens the modification screen with BIND_ID_CARD.
        assertEquals("PROMISED", nextStarted(InvestorCertificationActivity::class.java).getStringExtra("cert_status"))
        await(ApiRepository.submitRealName("张三", "11010519491231002X"))
        click(R.id.tv_setting_investor_cert)
        assertEquals("BIND_ID_CARD", nextStarted(InvestorCertModificationActivity::class.java).getStringExtra("cert_status"))
        click(R.id.tv_setting_cancel_account)
        // The cancellation dialog shows its text followed by the advisory number. Confirming it
        // ends in the helpers_open_failed toast.
        assertTrue(str(R.string.cancel_account_text) + "021-00000000" in dialogTexts())
        confirmDialog()
        assertEquals(str(R.string.helpers_open_failed), toast())
    }

    @Test
    fun patternLockIsSetModifiedAndCancelledFromSettings() {
        launch(MainActivity::class.java).destroy()
        val settings = settings()
        val root = settings.get().root
        fun lock(row: Int): PatternLockActivity {
            root.click(row)
            return open(PatternLockActivity::class.java).get()
        }
        fun View.message() = text(R.id.tv_pattern_message)
        // Splits each pattern string into digit cell indices and draws them in turn; for example
        // "0124" becomes the cells 0, 1, 2, 4.
        fun View.patterns(vararg ps: String) = ps.forEach { p -> draw(*p.map { it - '0' }.toIntArray()) }
        assertEquals(str(R.string.my_setting_pattern_set), root.text(R.id.tv_setting_pattern_lock))
        assertEquals(View.GONE, root.findViewById<View>(R.id.tv_setting_pattern_cancel).visibility)

        var lock = lock(R.id.tv_setting_pattern_lock)
        with(lock.root) {
            // Setting a pattern needs two matching draws. A mismatch shows the inconsistent error,
            // and renew returns to the new-pattern prompt.
            patterns("0125", "0124")
            assertEquals(str(R.string.pattern_lock_error_inconsistent), message())
            click(R.id.btn_pattern_renew)
            assertEquals(str(R.string.pattern_lock_input_new), message())
            patterns("0124", "0124")
        }
        // After a matching pair, the lock screen finishes and the saved code equals the drawn
        // digits.
        assertEquals(true to "0124", lock.isFinishing to UserRepository.getUser()!!.patternLockCode)
        // Pausing and resuming makes settings reread its rows. No PatternLockFragment may be added
        // on this return, and the row now reads modify.
        settings.pause().resume()
        assertNull(settings.get().supportFragmentManager.findFragmentByTag(PatternLockFragment.TAG))
        assertEquals(str(R.string.my_setting_pattern_modify), root.text(R.id.tv_setting_pattern_lock))

        lock = lock(R.id.tv_setting_pattern_lock)
        with(lock.root) {
            // Modify checks the current pattern first, so 0125 shows the error. The correct 0124
            // followed by 3458 twice then stores 3458.
            patterns("0125")
            assertEquals(str(R.string.pattern_lock_error), message())
            patterns("0124", "3458", "3458")
        }
        assertEquals(true to "3458", lock.isFinishing to UserRepository.getUser()!!.patternLockCode)

        settings.pause().resume()
        lock = lock(R.id.tv_setting_pattern_cancel)
        // Forget asks to clear the pattern and log in; confirming opens LoginActivity and finishes
        // the lock screen.
        lock.root.click(R.id.btn_pattern_forget)
        assertTrue(str(R.string.auth_pattern_clear_and_login) in dialogTexts())
        confirmDialog()
        nextStarted(LoginActivity::class.java)
        assertTrue(lock.isFinishing)

        lock = lock(R.id.tv_setting_pattern_cancel)
        // On the cancel screen, one draw of 3458 finishes it and leaves an empty saved code, after
        // which the cancel row is hidden.
        lock.root.patterns("3458")
        assertEquals(true to "", lock.isFinishing to UserRepository.getUser()!!.patternLockCode)
        settings.pause().resume()
        assertEquals(View.GONE, root.findViewById<View>(R.id.tv_setting_pattern_cancel).visibility)
    }

    @Test
    fun passwordChangeChecksTheEntriesAndRoutesToLoginWithTheNewPassword() {
        settings().get().root.click(R.id.tv_setting_password)
        val screen = open(PasswordModifyActivity::class.java).get()
        // Types the three fields, submits, and returns the latest toast, so each case is judged by
        // its message.
        fun submit(old: String, new: String, repeat: String) = with(screen.root) {
            type(R.id.et_old_password, old)
            type(R.id.et_new_password, new)
            type(R.id.et_confirm_password, repeat)
            click(R.id.btn_submit)
            toast()
        }
        // Each case fails one check: "abc" is too short, the repeat differs, the new password
        // equals the old, or the server rejects a wrong old one. Only the last call succeeds and
        // routes to login.
        assertEquals(str(R.string.helpers_password_length), submit(PASSWORD, "abc", "abc"))
        assertEquals(str(R.string.password_modify_two_psw_not_same), submit(PASSWORD, "new12345", "new12346"))
        assertEquals(str(R.string.password_modify_new_psd_can_not_same_with_old), submit(PASSWORD, PASSWORD, PASSWORD))
        assertEquals("原密码错误", submit("wrong123", "new12345", "new12345"))
        assertEquals(str(R.string.password_modify_change_password_success), submit(PASSWORD, "new12345", "new12345"))
        nextStarted(LoginActivity::class.java)
        assertTrue(screen.isFinishing)
        // Logging in with new12345 confirms that the server stored the change.
        await(ApiRepository.login(MOBILE, "new12345"))
    }

    @Test
    fun systemPermissionsShowCameraAndAlbumStateAndOpenTheAppSettings() {
        settings().get().root.click(R.id.tv_setting_permission)
        val screen = open(SystemPermissionActivity::class.java)
        // Reads the right-hand state text of the camera row and the album row.
        fun states() = listOf(R.id.camera_permission, R.id.album_permission)
                .map { screen.get().root.findViewById<SettingItemView>(it).rightTextView.text.toString() }
        val (allow, deny) = str(R.string.setting_access_allow) to str(R.string.setting_access_deny)
        assertEquals(listOf(deny, deny), states())
        // Granting the camera permission and then pausing and resuming makes the screen read the
        // states again, so only camera turns to allow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.pause().resume()
        assertEquals(listOf(allow, deny), states())
        // Clicking a row opens the system details page for this app's package.
        screen.get().root.click(R.id.album_permission)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:cn.valvatro.cdam", intent.action to intent.dataString)
    }
}
