/*
 * The two purposes a code can be requested for; the constants carry no value of their own.
 */
package cn.valvatro.cdam.helper.enums

/**
 * What a verification code is sent for; the name is sent to the server with the mobile number.
 */
enum class SmsCodeType {
    REGISTER,
    RESET_PASSWORD;
}
