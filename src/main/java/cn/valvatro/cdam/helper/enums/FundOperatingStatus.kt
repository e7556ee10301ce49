/*
 * Pairs each server status string with a display label; each value is the same text as its
 * constant's name.
 */
package cn.valvatro.cdam.helper.enums

/**
 * A fund's operating status: value is the server's status mark, description the label shown.
 */
enum class FundOperatingStatus(val value: String, val description: String) {
    RAISING("RAISING", "募集中"),
    PROCESSING("PROCESSING", "运作中"),
    CLEARING("CLEARING", "清算中"),
    CLEARED("CLEARED", "已清算");
}
