/*
 * Field rules for form inputs. The filters limit what a mobile or password field accepts while the
 * user types. The validators check the finished text and, when it fails, toast the reason and give
 * focus back to the field. Watchers built on AfterTextChanged keep a button's enabled state and a
 * clear view's visibility in step with the text. Bind the filters and watchers once per field when
 * the screen is set up, and call the validators on submit.
 */
package cn.valvatro.cdam.helper

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.util.ToastHelper

/**
 * Input rules of the mobile and password fields, and the views that follow a field's text.
 */
object EditTextHelper {

    private const val MOBILE_LENGTH = 11
    private const val PASSWORD_MIN_LENGTH = 6
    private const val PASSWORD_MAX_LENGTH = 16
    private val MOBILE_REGEX = Regex("^1\\d{10}$")

    /**
     * Digits only, at most 11.
     */
    fun bindMobileInput(et: EditText) {
        // Assigning filters replaces any the field already had, including a maxLength from the
        // layout. The character filter runs before the length limit, so pasting "138-0013-8000" is
        // first cut down to its digits and then to 11 of them.
        et.filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            val digits = source.subSequence(start, end).filter { it.isDigit() }
            // Returning null keeps the inserted text as it is. Otherwise only its digits replace
            // the whole inserted range, so a mixed paste is cleaned rather than refused.
            if (digits.length == end - start) null else digits
        }, InputFilter.LengthFilter(MOBILE_LENGTH))
    }

    /**
     * No whitespace, at most 16 characters.
     */
    fun bindPasswordInput(et: EditText) {
        et.filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            val kept = source.subSequence(start, end).filterNot { it.isWhitespace() }
            // Same scheme as the mobile filter: null keeps the insert, otherwise the text without
            // spaces, tabs or line breaks goes in instead.
            if (kept.length == end - start) null else kept
        }, InputFilter.LengthFilter(PASSWORD_MAX_LENGTH))
    }

    /**
     * Same as bindPasswordInput.
     */
    fun setupInput(et: EditText) = bindPasswordInput(et)

    /**
     * Focuses the field with the caret after its text.
     */
    fun requestFocus(et: EditText) {
        et.requestFocus()
        // The caret is placed after requestFocus, at the end of the existing text.
        et.setSelection(et.text.length)
    }

    /**
     * An 11-digit number starting with 1; otherwise a toast says why and the field takes focus.
     */
    fun isMobileValid(et: EditText): Boolean {
        // Surrounding blanks are trimmed before the check, so " 13800138000 " passes; the password
        // check has no such trim.
        val mobile = et.text.toString().trim()
        val error = when {
            mobile.isEmpty() -> R.string.sms_form_hint_mobile
            // Non-empty but wrong input, such as "23800138000" or a 10-digit number, gets the
            // invalid-number message.
            !MOBILE_REGEX.matches(mobile) -> R.string.helpers_mobile_invalid
            else -> return true
        }
        ToastHelper.show(error)
        requestFocus(et)
        return false
    }

    /**
     * 6 to 16 characters; otherwise a toast says why and the field takes focus.
     */
    fun isPasswordValid(et: EditText): Boolean {
        val length = et.text.length
        val error = when {
            length == 0 -> R.string.sms_form_hint_password
            // Example: 5 characters give the length message, while 6 and 16 pass. A field bound
            // with bindPasswordInput cannot go past 16, so the upper bound only catches fields
            // without that filter.
            length < PASSWORD_MIN_LENGTH || length > PASSWORD_MAX_LENGTH -> R.string.helpers_password_length
            else -> return true
        }
        ToastHelper.show(error)
        requestFocus(et)
        return false
    }

    /**
     * Same as isPasswordValid.
     */
    fun isValid(et: EditText) = isPasswordValid(et)

    /**
     * The button is enabled only while every field holds non-blank text.
     */
    fun enableSubmitWhenFilled(button: View, vararg fields: TextView) {
        // All fields' watchers share this one lambda, so a change in any field re-checks every
        // field.
        val update = { button.isEnabled = fields.all { it.text.isNotBlank() } }
        fields.forEach { it.addTextChangedListener(AfterTextChanged(update)) }
        // Runs once now so the button matches text that is already present before any typing.
        update()
    }

    /**
     * The clear view shows while the field has text and empties it when tapped.
     */
    fun bindClearable(et: EditText, clear: View) {
        val update = { clear.visibility = if (et.text.isEmpty()) View.GONE else View.VISIBLE }
        et.addTextChangedListener(AfterTextChanged(update))
        clear.setOnClickListener { et.text.clear() }
        // Runs once now so the clear view matches the field's current text.
        update()
    }

    /**
     * Turns a plain action into a TextWatcher that runs it after each change and ignores the other
     * two callbacks.
     */
    private class AfterTextChanged(private val action: () -> Unit) : TextWatcher {
        override fun afterTextChanged(s: Editable?) = action()

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
