/*
 * Each constant pairs a status code string with a Chinese description. ApiResponse and
 * ApiException hold their codes as plain strings, so checking one against a constant goes through
 * its code property.
 */
package cn.valvatro.cdam.data.remote.response

/**
 * Codes of ApiResponse and ApiException. The server sends SUCCESS, VERSION_SUCCESS (a response
 * carrying a new VersionBean), MUST_SET_PASSWORD and TOKEN_INVALID; the ERROR_ codes are made on
 * the client from failed requests.
 */
enum class ApiCode(val code: String, val description: String) {
    SUCCESS("0", "成功"),
    VERSION_SUCCESS("1", "发现新版本"),
    MUST_SET_PASSWORD("1001", "请先设置登录密码"),
    TOKEN_INVALID("1002", "登录已失效，请重新登录"),
    ERROR_UNKNOWN("9000", "未知错误"),
    ERROR_PARSE("9001", "数据解析错误"),
    ERROR_NETWORK("9002", "网络连接失败"),
    ERROR_HTTP("9003", "网络请求失败")
}
