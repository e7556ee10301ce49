// Stand-in for the unserved RxImagePicker library: builds a picker from an interface whose methods
// carry @Gallery or @Camera. With no device gallery or camera here, the pictures "picked" are the
// Uris queued in pendingResults (a test or other caller fills it); each call takes what it may.
package com.qingmei2.rximagepicker.core

import android.net.Uri
import com.qingmei2.rximagepicker.entity.Result
import com.qingmei2.rximagepicker.entity.sources.Camera
import com.qingmei2.rximagepicker.entity.sources.Gallery
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration
import io.reactivex.Observable
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue

object RxImagePicker {

    /** Pictures waiting to be picked, oldest first. */
    @JvmField
    val pendingResults = ConcurrentLinkedQueue<Uri>()

    /**
     * A picker for [clazz]: a @Camera method emits one queued picture, a @Gallery method up to its
     * configuration's maxSelectable; both then complete (at once when the queue is empty).
     */
    @JvmStatic
    fun <T> create(clazz: Class<T>): T = clazz.cast(
        Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz)) { _, method, args ->
            val limit = when {
                method.isAnnotationPresent(Camera::class.java) -> 1
                method.isAnnotationPresent(Gallery::class.java) ->
                    args.orEmpty().filterIsInstance<ICustomPickerConfiguration>().firstOrNull()?.maxSelectable ?: 1
                else -> throw IllegalArgumentException("${method.name} has no @Gallery or @Camera")
            }
            Observable.defer {
                Observable.fromIterable(List(limit) { pendingResults.poll() }.filterNotNull().map { Result(it) })
            }
        }
    )
}
