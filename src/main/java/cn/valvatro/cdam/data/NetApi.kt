/*
 * Thin front for the fund, message, version, order and video requests. Each call fetches the
 * Retrofit service from RemoteApi at call time and passes the returned Flowable through checked().
 * File URLs and STS credentials are delegated to ApiRepository.
 */
package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.remote.RemoteApi

/**
 * The requests of the fund, message, version, order and video screens, checked like those of
 * ApiRepository.
 */
object NetApi {

    /**
     * A getter, so each call asks RemoteApi.service(), which returns the one lazily built
     * instance.
     */
    private val api get() = RemoteApi.service()

    /**
     * cursor may be null, and Retrofit then leaves it out of the query.
     */
    fun getFundAnnouncements(fundId: Long, cursor: String?, pageSize: Int) =
            api.getFundAnnouncements(fundId, cursor, pageSize).checked()

    /** A URL of the file at fileOssKey, signed with fresh STS credentials. */
    fun getFileUrl(fileOssKey: String) =
            ApiRepository.getAliOSSSTS().flatMap(ApiRepository.OssStsTokenMapper(fileOssKey))

    fun readAllMessages() = api.readAllMessages().checked()

    fun getMessageList(pageSize: Int, cursor: String) = api.getMessageList(pageSize, cursor).checked()

    fun getFundsWrapInfo(cursor: String, pageSize: Int) = api.getFundsWrapInfo(cursor, pageSize).checked()

    fun getFundDetailVoucher(fundId: Long) = api.getFundDetailVoucher(fundId).checked()

    /** data is the new version, or null when the installed one is current. */
    fun checkVersion(appId: String, platform: String) = api.checkVersion(appId, platform).checked()

    fun getOrderProcess(orderId: Long) = api.getOrderProcess(orderId).checked()

    fun getAliOSSSTS() = ApiRepository.getAliOSSSTS()

    fun getVideo(videoType: String, videoId: Long, voucherNo: String?) =
            api.getVideo(videoType, videoId, voucherNo).checked()
}
