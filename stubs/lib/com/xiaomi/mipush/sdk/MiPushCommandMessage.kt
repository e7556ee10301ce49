// Stand-in for the unserved Xiaomi push SDK's MiPushCommandMessage: the result of a command
// (registration, alias, topic, accept time) sent to the push service.
package com.xiaomi.mipush.sdk

import java.io.Serializable

/**
 * Lacks the reason the SDK's class carries.
 */
class MiPushCommandMessage(
    val command: String?,
    val commandArguments: List<String>?,
    /** 0 on success. */
    val resultCode: Long
) : Serializable
