package cn.valvatro.cdam.helper.dialog

import android.app.Activity
import cn.valvatro.cdam.R

/**
 * The user agreement, which cannot be dismissed: agreeing closes it, refusing leaves it open and
 * lets the listener decide what follows.
 */
class UserProtocolDialog(activity: Activity) {

    interface ProtocolListener {
        fun onDisagreeClick()
        fun onAgreeClick()
    }

    private var listener: ProtocolListener? = null

    private val dialog = DialogHelper.choose(
        context = activity,
        title = activity.getString(R.string.helpers_protocol_title),
        content = activity.getString(R.string.helpers_protocol_content),
        leftText = activity.getString(R.string.helpers_protocol_disagree),
        rightText = activity.getString(R.string.helpers_protocol_agree),
        onLeftClicked = { listener?.onDisagreeClick() },
        onRightClicked = {
            it.dismiss()
            listener?.onAgreeClick()
        }
    ).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setProtocolListener(listener: ProtocolListener) {
        this.listener = listener
    }

    fun show() = dialog.show()
}
