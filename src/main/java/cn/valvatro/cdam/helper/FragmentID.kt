/*
 * Lists the app's screen identifiers, each pairing a numeric code with a Chinese description;
 * codes are grouped by feature, not declared in numeric order.
 */
package cn.valvatro.cdam.helper

/**
 * value and desc are plain constructor parameters rather than properties, so callers cannot read
 * them from an entry.
 */
enum class FragmentID(value: Int, desc: String) {
    LOGIN(10, "登录"),
    REGISTRATION(11, "注册"),
    PASSWORD_RECOVERY(12, "找回密码"),
    PASSWORD_MODIFICATION(13,"修改密码"),
    PATTERN_LOCK(30, "确认手势锁密码"),
    VIDEO_LIST(20, "视频列表"),
    CERT_REAL_NAME(40,"实名认证"),
    CERT_INVESTOR_INFO_COLLECTION(41,"投资者信息采集"),
    CERT_RISK_ASSESSMENT(42,"风险评测"),
    CERT_RISK_ASSESSMENT_RESULT(43,"风险评测结果"),
    CERT_RISK_ASSESSMENT_WRAP(44,"风险评测"),
    CERT_TAX_STATEMENT(45, "税收声明"),
    RISK_MATCH_CONFIRM(50,"风险匹配确认"),
    RISK_MISMATCH_CONFIRM(51,"风险不匹配确认"),
    PURCHASE_INVESTOR_STATEMENT(61,"风险不匹配确认"),
    PDF_DISPLAY(81,"pdf展示"),
    COMMON_DISPLAY_WEB(80, "网页"),
    COMMON_DISPLAY(90, "展示页面");
}
