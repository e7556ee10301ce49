// Stand-in for the unserved RxImagePicker wechat extension's picking screen. It is the component a
// @Gallery method names; the stand-in RxImagePicker picks from its pendingResults queue instead of
// opening it, so the screen itself only closes again if something starts it.
package com.qingmei2.rximagepicker_extension_wechat.ui

import android.app.Activity
import android.os.Bundle

open class WechatImagePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
