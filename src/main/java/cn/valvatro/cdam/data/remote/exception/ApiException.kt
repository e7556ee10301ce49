/*
 * An unchecked exception that carries a response code next to its message; the second constructor
 * copies both straight from a server response.
 */
package cn.valvatro.cdam.data.remote.exception

import cn.valvatro.cdam.data.remote.response.ApiResponse

/**
 * A failed request: code is an ApiCode code or the server's own, message is shown to the user.
 */
class ApiException(val code: String, message: String?) : RuntimeException(message) {

    constructor(response: ApiResponse<*>) : this(response.code, response.message)
}
