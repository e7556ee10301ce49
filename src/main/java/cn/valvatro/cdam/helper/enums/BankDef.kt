/*
 * Supplies a fixed list of seventeen Chinese bank names, built as a new array on each call.
 */
package cn.valvatro.cdam.helper.enums

object BankDef {

    fun banks(): Array<String> {
        return arrayOf("工商银行", "农业银行", "中国银行", "建设银行", "交通银行", "招商银行", "兴业银行", "华夏银行",
                "北京银行", "浙商银行", "上海银行", "中信银行", "民生银行", "光大银行", "邮政储蓄银行", "广发银行", "浦发银行")
    }
    }
