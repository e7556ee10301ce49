// Stand-in for the unserved AllenVersionChecker library: the entry that turns an update prompt's
// UIData into a DownloadBuilder.
package com.allenliu.versionchecklib.v2

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData

object AllenVersionChecker {

    @JvmStatic
    fun getInstance() = this

    /** An update whose APK is downloaded from the UIData's URL, with no version request first. */
    fun downloadOnly(uiData: UIData) = DownloadBuilder(uiData)
}
