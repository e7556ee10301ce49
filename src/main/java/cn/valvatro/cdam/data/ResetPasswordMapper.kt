/*
 * Resets a password from a salt response: resetPassword checks the salt and hashes newPassword
 * with hashWhenLogin and that salt. It then posts the hash with mobile and verifyCode to
 * resetPassword and returns the Flowable of its response.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.StringModel
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.PasswordHasher
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class ResetPasswordMapper(private val newPassword: String,
                          private val mobile: String,
                          private val verifyCode: String) : Function<ApiResponse<StringModel>, Flowable<ApiResponse<String>>> {
    override fun apply(response: ApiResponse<StringModel>): Flowable<ApiResponse<String>> {
        return resetPassword(response)
    }

    fun resetPassword(response: ApiResponse<StringModel>): Flowable<ApiResponse<String>> {
        val salt = response.data?.result
        // A null or empty salt throws IllegalArgumentException before any hashing or request.
        if (salt.isNullOrEmpty()) {
            throw IllegalArgumentException("err: salt is empty!!")
        }
        // A null hash result throws here, so a request is never sent without a hashed password.
        val enPwd = PasswordHasher.hashWhenLogin(newPassword, salt!!)
                ?: throw IllegalArgumentException("err: en password is empty!!")
        val params = hashMapOf(
                "mobile" to mobile,
                "newPassword" to enPwd,
                "verifyCode" to verifyCode
        )
        return RemoteApi.ApiInstance.instance().resetPassword(params)
    }
}
