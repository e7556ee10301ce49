/*
 * EditText that rewrites its own text after every change. A TextWatcher strips the mask's
 * separators, applies the mask again and moves the caret to the end. rawText gives back the input
 * without the separators.
 */
package cn.valvatro.cdam.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import cn.valvatro.cdam.util.isPlaceHolder

/**
 * Formats what is typed by mask: each '#' takes one typed character, any other mask character is
 * put in as it is (the mask groups a bank card number by four). Input beyond the mask's
 * placeholders is dropped.
 */
class MaskedEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {

    /**
     * Four groups of four placeholders and one of three, 19 in all, so at most 19 typed characters
     * are kept.
     */
    private val mask = "#### #### #### #### ###"

    /**
     * Set while the watcher replaces the text itself. That replacement fires afterTextChanged
     * again, and the flag makes the nested call return at once.
     */
    private var formatting = false

    /**
     * The typed characters without the mask's own, or null when nothing is typed.
     */
    val rawText: String?
        get() = raw(text).takeIf { it.isNotEmpty() }

    init {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                val formatted = format(raw(s))
                // Text that is already formatted ends the cycle here, without another replace.
                if (formatted == s.toString()) return
                formatting = true
                s.replace(0, s.length, formatted)
                formatting = false
                // The caret always goes to the end, even after an edit in the middle.
                setSelection(s.length)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun raw(s: CharSequence?): String =
        s?.filterNot { c -> mask.any { !it.isPlaceHolder() && it == c } }?.toString() ?: ""

    private fun format(raw: String): String {
        val out = StringBuilder()
        var i = 0
        for (m in mask) {
            // Stops as soon as the input runs out, so no separator is left trailing. Typing
            // "12345" gives "1234 5", and deleting the 5 leaves "1234 ", which becomes "1234".
            if (i >= raw.length) break
            out.append(if (m.isPlaceHolder()) raw[i++] else m)
        }
        return out.toString()
    }
}
