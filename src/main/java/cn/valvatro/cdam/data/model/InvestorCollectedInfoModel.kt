package cn.valvatro.cdam.data.model

/**
 * Supplementary investor info as the info collection page submitted it.
 */
data class InvestorCollectedInfoModel(
        val job: String?,
        val otherJob: String?,
        val gender: String?,
        val email: String?,
        val country: String?,
        val province: String?,
        val city: String?,
        val district: String?,
        val address: String?,
        val isActualBeneficiary: String?,
        val beneficiaryNote: String?,
        val isActualController: String?,
        val controllerNote: String?,
        val hasBadRecord: String?,
        val badRecordNote: String?,
        val extraInfo: String?,
        val version: String?)
