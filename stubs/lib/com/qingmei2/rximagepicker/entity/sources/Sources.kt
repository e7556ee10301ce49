// Stand-in for the unserved RxImagePicker library's source annotations: mark a picker interface
// method as taking pictures from the gallery or from the camera.
package com.qingmei2.rximagepicker.entity.sources

import kotlin.reflect.KClass

/** [componentClazz] is the picking screen, opened as a fragment or, if not, as an activity. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Gallery(val componentClazz: KClass<*>, val openAsFragment: Boolean)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Camera
