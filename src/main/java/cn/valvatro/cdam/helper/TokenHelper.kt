/*
 * Keeps the stored auth token fresh. refreshByTime reads exp from the saved token's payload and
 * calls refresh when expiry is under two hours away. refresh then fetches a new token and saves it
 * into the stored user.
 */
package cn.valvatro.cdam.helper

import android.util.Base64
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.model.TokenDecodeModel
import com.google.gson.Gson
import com.orhanobut.logger.Logger

/**
 * 授权辅助类.
 */
object TokenHelper {

    fun refreshByTime(time: Long) {
        val user = UserRepository.getUser() ?: return
        val authToken = user.userModel?.authToken ?: return
        val token = authToken.token
        if (token.isEmpty()) {
            return
        }
        // The payload is the second dot-separated part of the token, in the URL-safe alphabet.
        val encodedPayload = token.split(".").getOrNull(1) ?: return
        val decodedPayload = Base64.decode(encodedPayload, Base64.URL_SAFE)
        val payloadJson = String(decodedPayload)
        val exp = Gson().fromJson(payloadJson, TokenDecodeModel::class.java).exp
        // 如果差值小于 2H, 重新刷新 token
        if (exp * 1000 - time < 2 * 60 * 60 * 1000) {
            refresh()
        }
    }

    fun refresh() {
        // Only the presence of the refresh token is checked; it is not passed to refreshToken().
        val refreshToken = UserRepository.getUser()?.userModel?.authToken?.refreshToken
        if (refreshToken == null) {
            return
        }
        ApiRepository.refreshToken().subscribe({ res ->
            // 保存刷新后的 token
            val result = res.data?.result
            if (result != null) {
                // The user is read again when the response arrives, and only its token field is
                // replaced before saving under the user's mobile.
                val user = UserRepository.getUser() ?: return@subscribe
                user.userModel?.authToken?.token = result
                UserRepository.saveUser(user.mobile, user)
            }
        }, { t ->
            Logger.d("refresh token is invalid -> " + t.message)
        })
    }

}
