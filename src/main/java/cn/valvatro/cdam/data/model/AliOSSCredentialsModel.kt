package cn.valvatro.cdam.data.model

/**
 * STS temporary credentials for the OSS client.
 */
data class AliOSSCredentialsModel(
        val accessKeyId: String,
        val accessKeySecret: String,
        val securityToken: String)
