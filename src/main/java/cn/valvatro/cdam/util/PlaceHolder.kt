/*
 * Treats '#' as the only placeholder character.
 */
package cn.valvatro.cdam.util

fun Char.isPlaceHolder(): Boolean {
    return this == '#'
}
