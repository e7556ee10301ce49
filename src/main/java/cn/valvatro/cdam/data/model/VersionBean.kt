package cn.valvatro.cdam.data.model

/**
 * force holds a VersionUpdate value.
 */
data class VersionBean(
        val description: String,
        val downloadUrl: String,
        val force: String)
