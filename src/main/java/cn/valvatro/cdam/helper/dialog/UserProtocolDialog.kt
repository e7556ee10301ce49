/*
 * Wraps a two-button dialog from DialogHelper.choose around the agreement text, in which two
 * titles are turned into links. The dialog is built when the object is created, using the activity
 * passed in, but it appears only when show is called. Clicks reach a ProtocolListener that can be
 * set at any time before the user taps.
 */
package cn.valvatro.cdam.helper.dialog

import android.app.Activity
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.web.WebNoTitleActivity

/**
 * The user agreement, which cannot be dismissed: agreeing closes it, refusing leaves it open and
 * lets the listener decide what follows.
 */
class UserProtocolDialog(activity: Activity) {

    interface ProtocolListener {
        fun onDisagreeClick()
        fun onAgreeClick()
    }

    /**
     * Read at click time, so a listener set after construction still gets the clicks. With none
     * set, disagree does nothing and agree only closes the dialog.
     */
    private var listener: ProtocolListener? = null

    private val dialog = DialogHelper.choose(
        context = activity,
        title = activity.getString(R.string.helpers_protocol_title),
        content = linkedContent(activity),
        leftText = activity.getString(R.string.helpers_protocol_disagree),
        rightText = activity.getString(R.string.helpers_protocol_agree),
        onLeftClicked = { listener?.onDisagreeClick() },
        onRightClicked = {
            it.dismiss()
            listener?.onAgreeClick()
        }
    ).apply {
        // Together these keep the back key and outside taps from closing the dialog, so only the
        // agree button does.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setProtocolListener(listener: ProtocolListener) {
        this.listener = listener
    }

    fun show() {
        dialog.show()
        // The content view is looked up after show, once the dialog's layout exists.
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        dialog.findViewById<TextView>(R.id.tv_dialog_content)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The content, whose 《用户协议》 and 《隐私政策》 open their pages.
     */
    private fun linkedContent(activity: Activity): CharSequence {
        val text = SpannableString(activity.getString(R.string.helpers_protocol_content))
        // Each title is found by its first occurrence in the content string and made clickable
        // over its own length.
        mapOf("《用户协议》" to R.string.helpers_protocol_user_url, "《隐私政策》" to R.string.helpers_protocol_privacy_url).forEach { (name, url) ->
            val start = text.indexOf(name)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The page's address comes from the string resources and is passed to
                    // WebNoTitleActivity as the web_url extra.
                    activity.startActivity(Intent(activity, WebNoTitleActivity::class.java).putExtra("web_url", activity.getString(url)))
                }
            }, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }
}
