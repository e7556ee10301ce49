/*
 * Defines five investor risk levels, C1 to C5, each pairing its code string with a description,
 * and a companion lookup that maps a code back to that description.
 */
package cn.valvatro.cdam.helper.enums

enum class InvestorRiskLevel(val value: String, val description: String) {

//  C1：保守型
//  C2：稳健型
//  C3：平衡型
//  C4：成长型
//  C5：进取型

    C1("C1", "保守型"),
    C2("C2", "稳健型"),
    C3("C3", "平衡型"),
    C4("C4", "成长型"),
    C5("C5", "进取型");

    companion object {

        /**
         * Matching is exact and case-sensitive, so "c1" or an empty string reaches the else branch
         * and throws IllegalArgumentException.
         */
        fun getDesc(value: String): CharSequence {
            return when (value) {
                C1.value -> return C1.description
                C2.value -> return C2.description
                C3.value -> return C3.description
                C4.value -> return C4.description
                C5.value -> return C5.description
                else -> throw IllegalArgumentException("unknown investor risk level -> $value")
            }
        }

    }

}
