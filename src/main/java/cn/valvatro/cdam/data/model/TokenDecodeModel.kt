package cn.valvatro.cdam.data.model

/**
 * Token payload; exp is the expiry in epoch seconds.
 */
data class TokenDecodeModel(val exp: Long)
