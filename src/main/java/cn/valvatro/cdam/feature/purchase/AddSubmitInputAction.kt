/*
 * Gives a submit callback a named class usable wherever a (String) -> Unit is expected.
 */
package cn.valvatro.cdam.feature.purchase

/**
 * Hands the input string to onSubmit unchanged, without parsing or checking it.
 */
class AddSubmitInputAction(private val onSubmit: (String) -> Unit) : (String) -> Unit {
    override fun invoke(inputStr: String) {
        return onSubmit.invoke(inputStr)
    }
}
