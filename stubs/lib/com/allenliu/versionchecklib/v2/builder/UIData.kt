// Stand-in for the unserved AllenVersionChecker library's UIData: what the update prompt shows and
// where its APK comes from.
package com.allenliu.versionchecklib.v2.builder

class UIData private constructor() {
    internal var title: CharSequence? = null
    internal var content: CharSequence? = null
    internal var downloadUrl: String? = null
    internal var noPermissionListener: (() -> Unit)? = null

    fun setTitle(title: CharSequence?) = apply { this.title = title }

    fun setContent(content: CharSequence?) = apply { this.content = content }

    fun setDownloadUrl(url: String?) = apply { downloadUrl = url }

    /** Called instead of downloading when the APK folder cannot be written. */
    fun setNoPermissionListener(listener: () -> Unit) = apply { noPermissionListener = listener }

    companion object {
        @JvmStatic
        fun create() = UIData()
    }
}
