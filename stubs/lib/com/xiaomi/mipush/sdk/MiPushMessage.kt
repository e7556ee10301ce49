// Stand-in for the unserved Xiaomi push SDK's MiPushMessage: one pushed message.
package com.xiaomi.mipush.sdk

import java.io.Serializable

/**
 * Lacks the SDK class's messageId and notifyId.
 */
class MiPushMessage : Serializable {
    var title: String? = null
    var description: String? = null
    var content: String? = null
    var topic: String? = null
    var alias: String? = null
    /** 1 for a pass-through message, 0 for a notification. */
    var passThrough = 0
    val extra = HashMap<String, String>()

    override fun toString() = "MiPushMessage(title=$title, topic=$topic, alias=$alias, passThrough=$passThrough)"
}
