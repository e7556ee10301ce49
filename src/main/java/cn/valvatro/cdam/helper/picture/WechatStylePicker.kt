/*
 * Declares two picking entry points, each returning an Observable that emits the picked Result;
 * the annotations tell the image picker which source to open for each call.
 */
package cn.valvatro.cdam.helper.picture

import android.content.Context
import com.qingmei2.rximagepicker.entity.Result
import com.qingmei2.rximagepicker.entity.sources.Camera
import com.qingmei2.rximagepicker.entity.sources.Gallery
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration
import com.qingmei2.rximagepicker_extension_wechat.ui.WechatImagePickerActivity
import io.reactivex.Observable

interface WechatStylePicker {

 /**
  * 微信相册选取样式
  */
    @Gallery(componentClazz = WechatImagePickerActivity::class, openAsFragment = false)
    fun openGallery(context: Context, config: ICustomPickerConfiguration): Observable<Result>

    /**
     * Unlike openGallery, takes no picker configuration.
     */
    @Camera
    fun openCamera(context: Context): Observable<Result>
}
