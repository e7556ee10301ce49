/*
 * Serializable image entry holding a Uri, whose id defaults to NEW (-1).
 */
package cn.valvatro.cdam.feature.purchase

import android.net.Uri
import java.io.Serializable

class ImageModel(val id: Long = NEW, val uri: Uri) : Serializable {
    companion object {
        const val NEW = -1L
    }
}
