/*
 * Turns any Throwable raised by a remote call into an ApiException, so callers handle a single
 * error type. An ApiException is returned unchanged. Any other throwable is sorted by its class
 * into an ApiCode, and that code's code and description build a new ApiException. HTTP errors,
 * JSON and parse errors, and socket or unknown-host errors each get their own code. Everything
 * else maps to ApiCode.ERROR_UNKNOWN. The object keeps no mutable state, so handleException
 * depends only on its argument.
 */
package cn.valvatro.cdam.data.remote.exception

import cn.valvatro.cdam.data.remote.response.ApiCode
import com.google.gson.JsonParseException
import org.json.JSONException
import retrofit2.HttpException
import java.net.SocketException
import java.net.UnknownHostException
import java.text.ParseException

/**
 * 异常处理类
 */
object ExceptionEngine {
    // ------客户端错误
    /**
     * 未授权
     */
    private const val UNAUTHORIZED = 401

    /**
     * 禁止访问
     */
    private const val FORBIDDEN = 403

    /**
     * 资源不存在
     */
    private const val NOT_FOUND = 404

    /**
     * 请求超时
     */
    private const val REQUEST_TIMEOUT = 408

    // ------服务器错误
    /**
     * 内部服务器错误
     */
    private const val INTERNAL_SERVER_ERROR = 500

    /**
     * 网关错误
     */
    private const val BAD_GATEWAY = 502

    /**
     * 服务不可用
     */
    private const val SERVICE_UNAVAILABLE = 503

    /**
     * 网关超时
     */
    private const val GATEWAY_TIMEOUT = 504

    /**
     * 处理异常，将除 ApiException 的其它异常封装成 ApiException
     */
    fun handleException(e: Throwable): ApiException {
        // Each branch assigns ex exactly once, so it is always non-null when returned.
        val ex: ApiException?
        if (e is ApiException) {
            // 若该异常为 ApiException ，直接进行强转转换成 APIException
            ex = e
        } else {
            // 若该异常为其它情况，需要进行判断，进行相应的处理
            val apiCode = when (e) {
                is HttpException -> {
                    // 请求的 Api 接口方法异常
                    val httpCode = e.code()
                    // Both branches yield ApiCode.ERROR_HTTP, so the status code does not change
                    // the result: a listed code such as 404 and an unlisted one such as 418 both
                    // map to ERROR_HTTP.
                    if (httpCode == UNAUTHORIZED ||
                            httpCode == FORBIDDEN ||
                            httpCode == NOT_FOUND ||
                            httpCode == REQUEST_TIMEOUT ||
                            httpCode == GATEWAY_TIMEOUT ||
                            httpCode == INTERNAL_SERVER_ERROR ||
                            httpCode == BAD_GATEWAY ||
                            httpCode == SERVICE_UNAVAILABLE) {
                        //均视为网络错误
                        ApiCode.ERROR_HTTP
                    } else {
                        //均视为网络错误
                        ApiCode.ERROR_HTTP
                    }
                }
                is JsonParseException, is JSONException, is ParseException -> {
                    // 数据解析异常
                    ApiCode.ERROR_PARSE
                }
                is SocketException, is UnknownHostException -> {
                    // 网络连接异常
                    ApiCode.ERROR_NETWORK
                }
                else -> {
                    // 其它错误
                    ApiCode.ERROR_UNKNOWN
                }
            }
            // Only the ApiCode's code and description are passed in, and the original throwable is
            // not. Subclasses follow their parent's branch: a java.net.ConnectException, which
            // extends SocketException, becomes ERROR_NETWORK.
            ex = ApiException(apiCode.code, apiCode.description)
        }
        return ex
    }
}
