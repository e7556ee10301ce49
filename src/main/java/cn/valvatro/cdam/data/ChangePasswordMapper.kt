/*
 * Takes a response holding a salt and sends a change password request. The old password is hashed
 * with hashWhenSet and the new one with hashWhenLogin, both with that salt, and the results are
 * posted under oldPassword and newPassword.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.StringModel
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.PasswordHasher
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class ChangePasswordMapper(private val oldPassword: String, private val newPassword: String) : Function<ApiResponse<StringModel>, Flowable<ApiResponse<String>>> {
    override fun apply(response: ApiResponse<StringModel>): Flowable<ApiResponse<String>> {
        return changePassword(response)
    }

    fun changePassword(response: ApiResponse<StringModel>): Flowable<ApiResponse<String>> {
        val salt = response.data?.result
        // A null or empty salt throws IllegalArgumentException before hashing, so no request is
        // sent.
        if (salt.isNullOrEmpty()) {
            throw IllegalArgumentException("err: salt is empty!!")
        }
        // A null hash for either password also throws, which ends the chain with an error.
        val enOldPwd = PasswordHasher.hashWhenSet(oldPassword, salt!!)
                ?: throw IllegalArgumentException("err: en password is empty!!")

        val enNewPwd = PasswordHasher.hashWhenLogin(newPassword, salt)
                ?: throw IllegalArgumentException("err: en password is empty!!")
        /**
         * change password
         */
        val params = hashMapOf(
                "oldPassword" to enOldPwd,
                "newPassword" to enNewPwd
        )
        return RemoteApi.ApiInstance.instance().changePassword(params)
    }
}
