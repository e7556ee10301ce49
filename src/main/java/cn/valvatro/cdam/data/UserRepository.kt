/*
 * Keeps one shared-preferences file that records which mobile is current, while the users
 * themselves live in UserStore keyed by mobile. The current user is found by reading that mobile
 * and then looking it up in UserStore. Login state depends on that user's isLogin flag, and so
 * does the Authorization header that RemoteApi sends.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.local.User
import cn.valvatro.cdam.data.local.UserStore
import cn.valvatro.cdam.util.SPUtils

/**
 * The users saved on this device, keyed by mobile, and which of them is current.
 */
object UserRepository {

    private const val currentMobileKey = "current_mobile"

    /**
     * A getter, so SPUtils.getInstance runs on each access.
     */
    private val prefs get() = SPUtils.getInstance("sp_user_repository")

    /** The saved user of the current mobile, or null. */
    fun getCurrentUser(): User? = prefs.getString(currentMobileKey)?.let { UserStore.getUser(it) }

    fun getUser() = getCurrentUser()

    fun saveUser(key: String, user: User) = UserStore.saveUser(key, user)

    fun setCurrentMobile(mobile: String) = prefs.put(currentMobileKey, mobile)

    fun isLoggedIn() = getCurrentUser()?.isLogin() == true

    fun userMap() = UserStore.getAll()

    fun getAppState() = AppState

    fun getVersionConfig() = VersionConfig

    /**
     * Whether the app has been in the background since it was last in front. Held in memory, so a
     * cold start counts as coming back from the background.
     */
    object AppState {
        /**
         * Volatile, so a write is visible to readers on other threads.
         */
        @Volatile
        private var background = true

        fun isBackground() = background

        fun setBackground(background: Boolean) {
            this.background = background
        }
    }

    /**
     * The version code the app last started with.
     */
    object VersionConfig {
        private const val versionCodeKey = "version_code"

        /**
         * Records versionCode and returns true when it differs from the one recorded before, that
         * is on the first start after an install or update.
         */
        fun checkVersion(versionCode: Int): Boolean {
            // Reads -1 when nothing was recorded, so the first start ever also returns true,
            // unless versionCode is itself -1.
            val last = prefs.getInt(versionCodeKey, -1)
            prefs.put(versionCodeKey, versionCode)
            return last != versionCode
        }
    }
}
