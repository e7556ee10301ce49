/*
 * Looks up bank codes by the bank's name as written in Chinese.
 */
package cn.valvatro.cdam.helper.dialog

/**
 * Codes of the banks BankDef lists.
 */
object SystemWrapper {

    /**
     * Keys must match the name exactly. A name with other wording or extra spaces finds no entry
     * and comes back unchanged.
     */
    private val bankCodes = mapOf(
        "工商银行" to "ICBC", "农业银行" to "ABC", "中国银行" to "BOC", "建设银行" to "CCB",
        "交通银行" to "COMM", "招商银行" to "CMB", "兴业银行" to "CIB", "华夏银行" to "HXB",
        "北京银行" to "BJBANK", "浙商银行" to "CZBANK", "上海银行" to "SHBANK", "中信银行" to "CITIC",
        "民生银行" to "CMBC", "光大银行" to "CEB", "邮政储蓄银行" to "PSBC", "广发银行" to "GDB",
        "浦发银行" to "SPDB"
    )

    /**
     * The bank's code, or the name itself for a bank without one.
     */
    fun getBankCodeByBankName(bankName: String): String = bankCodes[bankName] ?: bankName
}
