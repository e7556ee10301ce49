// Stand-in for the unserved RxImagePicker wechat extension's picking screen. It is only the component a
// @Gallery method names; the stand-in RxImagePicker picks from its pendingResults queue instead of
// opening it.
package com.qingmei2.rximagepicker_extension_wechat.ui

import android.app.Activity

open class WechatImagePickerActivity : Activity()
