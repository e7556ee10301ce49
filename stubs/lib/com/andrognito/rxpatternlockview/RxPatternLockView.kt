// Stand-in for the unserved patternlockview-reactive library: RxJava 2 streams of a
// PatternLockView's events.
package com.andrognito.rxpatternlockview

import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.PatternLockViewListener
import io.reactivex.Observable

class PatternLockCompleteEvent(val pattern: List<PatternLockView.Dot>?)

object RxPatternLockView {

    /** Emits each completed pattern of the view until disposed. */
    @JvmStatic
    fun patternComplete(view: PatternLockView): Observable<PatternLockCompleteEvent> =
        Observable.create { emitter ->
            val listener = object : PatternLockViewListener {
                override fun onComplete(pattern: List<PatternLockView.Dot>) {
                    emitter.onNext(PatternLockCompleteEvent(pattern))
                }
            }
            view.addPatternLockListener(listener)
            emitter.setCancellable { view.removePatternLockListener(listener) }
        }
}
