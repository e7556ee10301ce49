/*
 * Shared response handling for every request. record is given the server time of each accepted
 * response and uses it to drive token refresh. handle turns a failure into navigation to the login
 * or network-error page when ExceptionEngine maps it to one of those two codes.
 */
package cn.valvatro.cdam.data.remote

import android.app.Activity
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.User
import cn.valvatro.cdam.data.remote.exception.ExceptionEngine
import cn.valvatro.cdam.data.remote.response.ApiCode
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.TokenHelper
import cn.valvatro.cdam.util.ToastHelper
import com.orhanobut.logger.Logger

/**
 * Handling shared by every request.
 */
object ErrorHandler {

    /**
     * Server time of the last token check. It starts at 0, so the first response with a realistic
     * server time triggers a check.
     */
    @Volatile
    private var checkedTime = 0L

    /**
     * Records the server time of an accepted response. At most once a minute of server time it
     * lets TokenHelper refresh a token that expires within two hours of that time.
     */
    fun record(responseTime: Long) {
        // Skips any time within 60 000 ms either way. For example, with checkedTime at 100 000,
        // times from 40 001 to 159 999 are ignored, and 160 000 checks again.
        if (Math.abs(responseTime - checkedTime) < 60 * 1000L) return
        checkedTime = responseTime
        // A token that cannot be decoded is only logged, so it never fails the response.
        try {
            TokenHelper.refreshByTime(responseTime)
        } catch (e: RuntimeException) {
            Logger.e(e, "token check failed")
        }
    }

    /**
     * Handles the errors every screen treats alike: an invalid login is dropped and the login
     * page opens; a lost connection opens the network error page. Returns false for any other
     * error, which the caller then shows itself.
     */
    fun handle(t: Throwable, activity: Activity): Boolean {
        val e = ExceptionEngine.handleException(t)
        when (e.code) {
            ApiCode.TOKEN_INVALID.code -> {
                UserRepository.getUser()?.let {
                    // Rebuilt as logged out with the same mobile, user model and pattern lock
                    // code, so RemoteApi stops sending its token.
                    UserRepository.saveUser(it.mobile, User(it.mobile, it.userModel, false, it.patternLockCode))
                }
                ToastHelper.show(e.message.toString())
                RouteHelper.build("/cdam/login").navigation(activity)
            }
            ApiCode.ERROR_NETWORK.code -> RouteHelper.build("/cdam/aid/net_error").navigation(activity)
            else -> return false
        }
        return true
    }

    fun handleError(t: Throwable, activity: Activity) = handle(t, activity)
}
