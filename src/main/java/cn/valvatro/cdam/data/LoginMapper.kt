/*
 * Logs in with a password, mobile number and verify code once a salt has arrived. apply reads the
 * salt from the response and hashes the password with hashWhenLogin. It then posts mobile, the
 * hashed password and verifyCode to loginWithVerifyCode, which yields a token response.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.StringModel
import cn.valvatro.cdam.data.model.TokenModel
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.PasswordHasher
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class LoginMapper(private val password: String,
                  private val mobile: String,
                  private val verifyCode: String) : Function<ApiResponse<StringModel>, Flowable<ApiResponse<TokenModel>>> {
    override fun apply(response: ApiResponse<StringModel>): Flowable<ApiResponse<TokenModel>> {
        return loginWithVerifyCode(response)
    }

    fun loginWithVerifyCode(response: ApiResponse<StringModel>): Flowable<ApiResponse<TokenModel>> {
        val salt = response.data?.result
        // A null or empty salt throws IllegalArgumentException, so the login request is never
        // made.
        if (salt.isNullOrEmpty()) {
            throw IllegalArgumentException("err: salt is empty!!")
        }
        // salt!! cannot fail because the check above has already thrown for null; a null hash
        // result throws instead.
        val enPwd = PasswordHasher.hashWhenLogin(password, salt!!)
                ?: throw IllegalArgumentException("err: en password is empty!!")

        val params = hashMapOf(
                "mobile" to mobile,
                "password" to enPwd,
                "verifyCode" to verifyCode
        )
        return RemoteApi.ApiInstance.instance()
                .loginWithVerifyCode(params)
    }
}
