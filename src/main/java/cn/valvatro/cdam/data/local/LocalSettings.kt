/*
 * Stores two device-wide flags in their own shared-preferences file. Both read false until set,
 * and the guide flag can only be turned on, never back off.
 */
package cn.valvatro.cdam.data.local

import cn.valvatro.cdam.util.SPUtils

/**
 * Settings of this device that belong to no user.
 */
object LocalSettings {

    private const val protocolAgreedKey = "protocol_agreed"
    private const val guideShownKey = "guide_shown"

    private val prefs get() = SPUtils.getInstance("sp_local_settings")

    fun isProtocolAgreed() = prefs.getBoolean(protocolAgreedKey, false)

    fun setProtocolAgreed(agreed: Boolean) = prefs.put(protocolAgreedKey, agreed)

    fun isGuideShown() = prefs.getBoolean(guideShownKey, false)

    fun setGuideShown() = prefs.put(guideShownKey, true)
}
