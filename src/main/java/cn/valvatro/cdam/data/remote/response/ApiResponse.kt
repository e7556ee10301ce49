package cn.valvatro.cdam.data.remote.response

/**
 * The body of every server response. data is null when the server sends none; responseTime is
 * the server's clock in milliseconds.
 */
class ApiResponse<out T>(
        val code: String,
        val data: T?,
        val message: String?,
        val responseTime: Long)

