/*
 * Reply of RemoteApi.getOssWriteOrder, which asks with integer counts of asset certs and vouchers.
 * Each KeyModel wraps one object key, which keysOf later reads back.
 */
package cn.valvatro.cdam.data.model

/**
 * STS credentials plus the object keys the server grants for an upload: one key per asset cert or
 * voucher file, and one for each side of the ID card.
 */
data class AliOSSWriteOrderModel(
        val credentials: AliOSSCredentialsModel,
        val bucket: String,
        val region: String,
        val endpoint: String,
        val assetCertKey: List<KeyModel>,
        val cardPosKey: KeyModel,
        val cardNegKey: KeyModel,
        val voucherKey: List<KeyModel>) {

    data class KeyModel(val key: String)
}
