package cn.valvatro.cdam.data.model

/**
 * STS credentials with the bucket and endpoint they are valid for.
 */
data class AliOSSSTSModel(
        val credentials: AliOSSCredentialsModel,
        val bucket: String,
        val dir: String?,
        val region: String,
        val endpoint: String)
