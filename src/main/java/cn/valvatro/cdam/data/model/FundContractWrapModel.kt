/*
 * Contract files of a fund, as returned by RemoteApi.getContacts; items may be null.
 */
package cn.valvatro.cdam.data.model

data class FundContractWrapModel(val items: List<ContractModel>?) {

    /**
     * type is "contract" or "risk_disclosure".
     */
    data class ContractModel(
            val type: String,
            val name: String,
            val fileOssKey: String)
}
