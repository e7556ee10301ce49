/*
 * Pairs the collected investor info with the investor's real-name ID card.
 */
package cn.valvatro.cdam.data.model

data class InvestorCollectedInfoAndIDCardModel(
        val infoModel: InvestorCollectedInfoModel,
        val idCardModel: IDCardModel)
