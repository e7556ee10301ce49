// Stand-in for the unserved RxImagePicker library's Result: one picked picture.
package com.qingmei2.rximagepicker.entity

import android.net.Uri

class Result(val uri: Uri)
