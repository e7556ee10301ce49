/*
 * Certification states whose values equal their constant names, so a server string matches the
 * name and the value alike.
 */
package cn.valvatro.cdam.helper.enums

/**
 * The investor certification steps the server reports, in the order they are completed.
 */
enum class InvestorCertStatus(val value: String) {
    PROMISED("PROMISED"),
    BIND_ID_CARD("BIND_ID_CARD"),
    HAS_RISK_ASSESSMENT("HAS_RISK_ASSESSMENT"),
    RISK_ASSESSMENT_EXPIRED("RISK_ASSESSMENT_EXPIRED"),
    HAS_TAX_STATEMENT("HAS_TAX_STATEMENT"),
    HAS_EXTRA_INFO("HAS_EXTRA_INFO");
}
