/*
 * Maps each fund action to the order type string the server expects.
 */
package cn.valvatro.cdam.helper.enums

/**
 * The fund detail buttons; value is the order type sent when the order is created.
 */
enum class FundBuyStates(val value: String) {
    BUY("purchase"),
    ADD("addition"),
    REDEPTION("redemption");
}
