/*
 * Handles Rx errors for an activity: ErrorHandler.handle tries first, and only when it returns
 * false is the throwable's message toasted.
 */
package cn.valvatro.cdam.feature.purchase

import android.app.Activity
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.functions.Consumer

internal class ActivityErrorConsumer(
	private val activity: Activity
) : Consumer<Throwable> {

	override fun accept(t: Throwable) {
		val consumed = ErrorHandler.handle(t, activity)
		if (!consumed) {
			ToastHelper.show(t.message.toString())
		}
	}
}
