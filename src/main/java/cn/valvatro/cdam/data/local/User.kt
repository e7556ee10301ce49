/*
 * A saved user. isLogin is fixed at construction, so logging out means saving a new User, as
 * ErrorHandler does.
 */
package cn.valvatro.cdam.data.local

import cn.valvatro.cdam.data.model.UserModel

/**
 * A user saved on this device (as JSON by UserStore). patternLockCode null or empty means no
 * pattern lock.
 */
class User(
        val mobile: String,
        var userModel: UserModel?,
        private val isLogin: Boolean = false,
        var patternLockCode: String? = null,
        var needShowPatternLock: Boolean = false) {

    fun isLogin() = isLogin
}
