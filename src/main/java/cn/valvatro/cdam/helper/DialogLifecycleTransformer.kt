/*
 * One transformer class for Observable, Flowable and Single, so a request of any of these kinds
 * gets the same thread switch and loading dialog through a single compose call.
 */
package cn.valvatro.cdam.helper

import android.app.Dialog
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

/**
 * Runs the stream on io and delivers it on the main thread. With a dialog, the dialog is shown
 * when the stream is subscribed and dismissed when it ends or is disposed; cancelling the dialog
 * (back key) disposes the stream.
 */
class DialogLifecycleTransformer<T>(private val dialog: Dialog?) :
    ObservableTransformer<T, T>, FlowableTransformer<T, T>, SingleTransformer<T, T> {

    companion object {
        fun <T> bindDialog(dialog: Dialog) = DialogLifecycleTransformer<T>(dialog)

        /**
         * bind and forDialog are aliases of bindDialog.
         */
        fun <T> bind(dialog: Dialog) = bindDialog<T>(dialog)

        fun <T> forDialog(dialog: Dialog) = bindDialog<T>(dialog)

        /**
         * Threads only, no dialog.
         */
        fun <T> defaultTransformer() = DialogLifecycleTransformer<T>(null)

        /**
         * Both also return the dialogless transformer, which serves any stream kind because the
         * class implements all three.
         */
        fun <T> flowableTransformer() = defaultTransformer<T>()

        fun <T> singleTransformer() = defaultTransformer<T>()
    }

    /**
     * doOnSubscribe runs on the subscribing thread, since subscribeOn does not move onSubscribe,
     * so subscribe from the main thread when a dialog is used. doFinally runs once after
     * completion, error or disposal.
     */
    override fun apply(upstream: Observable<T>): ObservableSource<T> =
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable -> showDialog { disposable.dispose() } }
            .doFinally { dismissDialog() }

    override fun apply(upstream: Flowable<T>): Publisher<T> =
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { subscription -> showDialog { subscription.cancel() } }
            .doFinally { dismissDialog() }

    override fun apply(upstream: Single<T>): SingleSource<T> =
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable -> showDialog { disposable.dispose() } }
            .doFinally { dismissDialog() }

    private fun showDialog(onCancel: () -> Unit) {
        dialog ?: return
        // The cancel listener is replaced on every subscription, so a dialog reused across streams
        // cancels only the latest.
        dialog.setOnCancelListener { onCancel() }
        dialog.show()
    }

    private fun dismissDialog() {
        // The check covers doFinally after a back-key cancel, which has already closed the dialog.
        if (dialog?.isShowing == true) dialog.dismiss()
    }
}
