package cn.valvatro.cdam.data.model

/**
 * Stored tax resident declaration of the user uId.
 */
data class CertTaxModel(
        val uId: Int,
        val taxResidentIdentity: String)
