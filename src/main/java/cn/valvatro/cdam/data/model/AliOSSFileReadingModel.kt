package cn.valvatro.cdam.data.model

/**
 * A named file stored on OSS.
 */
data class AliOSSFileReadingModel(
        val name: String,
        val fileOssKey: String)
