/*
 * Wraps a single string result, such as the salt or a computed fee.
 */
package cn.valvatro.cdam.data.model

data class StringModel(val result: String)
