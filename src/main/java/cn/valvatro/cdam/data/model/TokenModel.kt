package cn.valvatro.cdam.data.model

/**
 * token is replaced in place when it is refreshed.
 */
data class TokenModel(
        var token: String,
        val refreshToken: String?)
