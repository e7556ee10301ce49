/*
 * Login reply; authToken is null when the server sends no token.
 */
package cn.valvatro.cdam.data.model

data class UserModel(val authToken: TokenModel?)
