/*
 * A dialog offers camera or gallery. Each choice first checks its permission, then opens
 * RxImagePicker with WechatStylePicker and hands the results to the matching callback. The
 * activity given to the constructor is used for the dialog, the permission checks and the picker.
 */
package cn.valvatro.cdam.helper.picture

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import cn.valvatro.cdam.R
import cn.valvatro.cdam.util.ToastHelper
import com.qingmei2.rximagepicker.core.RxImagePicker
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration

/**
 * Lets the user take a picture or pick some from the gallery, and hands their Uris back.
 */
class PictureObtainingHelper(private val activity: Activity) {

    /**
     * Created on first use, so making a helper costs nothing until a picture is requested.
     */
    private val picker by lazy { RxImagePicker.create(WechatStylePicker::class.java) }

    /**
     * A camera picture goes to onCamera, gallery pictures (at most limitCount) to onGallery. A
     * missing camera or storage permission is asked for instead, and the user tries again.
     */
    fun obtainPicture(onCamera: (Uri) -> Unit, onGallery: (List<Uri>) -> Unit, limitCount: Int = 1) {
        // Item order matters: index 0 is treated as the camera, and any other index as the
        // gallery.
        val sources = arrayOf(activity.getString(R.string.helpers_picture_camera), activity.getString(R.string.helpers_picture_gallery))
        AlertDialog.Builder(activity)
            .setItems(sources) { _, which ->
                if (which == 0) {
                    if (granted(Manifest.permission.CAMERA))
                        // firstElement takes only the first emitted result, so onCamera receives a
                        // single picture.
                        picker.openCamera(activity).firstElement().subscribe { onCamera(it.uri) }
                } else if (granted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    val config = object : ICustomPickerConfiguration {
                        override val maxSelectable = limitCount
                    }
                    // Each gallery result is mapped to its Uri and collected by toList, so
                    // onGallery gets one list once the picker's stream completes.
                    picker.openGallery(activity, config).map { it.uri }.toList().subscribe { uris -> onGallery(uris) }
                }
            }
            .show()
    }

    private fun granted(permission: String): Boolean {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        ToastHelper.show(R.string.helpers_permission_needed)
        // The request uses code 0 and its result is not awaited here. granted returns false, so
        // the current choice ends and the user has to choose again.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), 0)
        return false
    }
}
