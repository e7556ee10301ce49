/*
 * Reply of RemoteApi.getFundsWrapInfo; result may be null when absent.
 */
package cn.valvatro.cdam.data.model

data class FundsWrapModel(val result: FundsModel?)
