/*
 * Wraps the app's remote API in RxJava streams that pass on only successful responses and turn
 * every failure into an error from ExceptionEngine. Each entry point takes a request from
 * RemoteApi.service() and, through the checked() extensions, sends it through
 * FlowableApiTransformer or SingleApiTransformer. Those transformers check the response code,
 * record the response time, map errors and apply DialogLifecycleTransformer. Multi-step operations
 * chain one request into a mapper object whose apply issues the next request: salt before password
 * hashing, two info calls zipped into one response, and OSS write orders, then file uploads, then
 * a certificate create or update. Downloaded PDFs skip the check and are written to CacheHelper
 * under a name derived from their URL.
 */
package cn.valvatro.cdam.data

import android.content.Context
import cn.valvatro.cdam.data.model.AliOSSFileWrapModel
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.CertTaxModel
import cn.valvatro.cdam.data.model.IDCardModel
import cn.valvatro.cdam.data.model.InvestorCollectedInfoAndIDCardModel
import cn.valvatro.cdam.data.model.InvestorCollectedInfoModel
import cn.valvatro.cdam.data.model.StringModel
import cn.valvatro.cdam.data.model.TaxStatementModel
import cn.valvatro.cdam.data.model.TransferCertCreatedModel
import cn.valvatro.cdam.data.model.TransferCertUpdatedModel
import cn.valvatro.cdam.data.model.UserModel
import cn.valvatro.cdam.data.model.VersionBean
import cn.valvatro.cdam.data.local.CacheHelper
import cn.valvatro.cdam.data.remote.AliOSSService
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.exception.ApiException
import cn.valvatro.cdam.data.remote.exception.ExceptionEngine
import cn.valvatro.cdam.data.remote.response.ApiCode.ERROR_UNKNOWN
import cn.valvatro.cdam.data.remote.response.ApiCode.SUCCESS
import cn.valvatro.cdam.data.remote.response.ApiCode.VERSION_SUCCESS
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.PasswordHasher
import cn.valvatro.cdam.helper.enums.SmsCodeType
import cn.valvatro.cdam.util.EncryptUtils
import com.orhanobut.logger.Logger
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import org.reactivestreams.Publisher

/**
 * Singleton that holds the shared transformers and mappers next to the public entry points, so
 * each entry point can build its pipeline from them without any per-call setup.
 */
object ApiRepository {

    /**
     * Shared by every Flowable entry point through checked(); the unchecked cast in checked()
     * restores the caller's data type after this transformer works on ApiResponse<Any>.
     */
    object FlowableApiTransformer : FlowableTransformer<ApiResponse<Any>, ApiResponse<Any>> {

        /**
         * Returns the same response object when its code is accepted; otherwise it throws an
         * ApiException that carries the whole response. For example, a VersionBean response that
         * carries the plain SUCCESS code is rejected, and so is any other response that carries
         * VERSION_SUCCESS.
         */
        private val VersionCheckMapper =
            object : Function<ApiResponse<Any>, ApiResponse<Any>> {
                override fun apply(t: ApiResponse<Any>): ApiResponse<Any> =
                    checkResponse(t)

                // Version responses report success with their own code
                private fun checkResponse(response: ApiResponse<Any>) = response.also {
                    when (response.data) {
                        is VersionBean ->  if (VERSION_SUCCESS.code != response.code) throw ApiException(response)
                        else -> if (SUCCESS.code != response.code) throw ApiException(response)
                    }
                }
            }

        /**
         * Hands each response that passed the code check to ErrorHandler.record with its
         * responseTime.
         */
        private val ResponseTimeLogger =
            object : Consumer<ApiResponse<Any>> {
                override fun accept(res: ApiResponse<Any>) =
                    logResponseTime(res)

                private fun logResponseTime(res: ApiResponse<Any>) =
                    ErrorHandler.record(res.responseTime)
            }

        /**
         * Replaces any upstream error, whether thrown by the network layer, a mapper or the code
         * check, with a Flowable that fails with ExceptionEngine's result for it.
         */
        private val ErrorToFlowableMapper =
            object : Function<Throwable, Publisher<ApiResponse<Any>>> {
                override fun apply(t: Throwable): Publisher<ApiResponse<Any>> =
                    toErrorFlowable(t)

                private fun toErrorFlowable(t: Throwable): Flowable<ApiResponse<Any>> =
                    Flowable.error(ExceptionEngine.handleException(t))
            }

        /**
         * The code check runs before the response-time log, so only accepted responses are
         * recorded. The error mapper comes after both, so ApiExceptions thrown by the check also
         * pass through ExceptionEngine. The dialog transformer is composed last and wraps the
         * whole chain.
         */
        override fun apply(flowable: Flowable<ApiResponse<Any>>): Publisher<ApiResponse<Any>> =
            flowable.map(VersionCheckMapper)
                .doOnNext(ResponseTimeLogger)
                .onErrorResumeNext(ErrorToFlowableMapper)
                .compose(DialogLifecycleTransformer.flowableTransformer())
    }

    /**
     * Has the same stage order as the Flowable transformer, but its check accepts only the SUCCESS
     * code, with no VersionBean case.
     */
    object SingleApiTransformer : SingleTransformer<ApiResponse<Any>, ApiResponse<Any>> {

        private val SuccessCheckMapper =
            object : Function<ApiResponse<Any>, ApiResponse<Any>> {
                override fun apply(t: ApiResponse<Any>): ApiResponse<Any> =
                    checkResponse(t)

                private fun checkResponse(response: ApiResponse<Any>) = response.also {
                    // Any other code, including VERSION_SUCCESS, becomes an ApiException holding
                    // the response, which ErrorToSingleMapper then passes to ExceptionEngine.
                    if (SUCCESS.code != response.code) throw ApiException(response)
                }
            }

        private val SingleResponseTimeLogger =
            object : Consumer<ApiResponse<Any>> {
                override fun accept(res: ApiResponse<Any>?) =
                    logResponseTime(res)

                // Unlike the Flowable logger, this one records only when both the response and its
                // responseTime are non-null.
                private fun logResponseTime(res: ApiResponse<Any>?) {
                    if (res?.responseTime != null) ErrorHandler.record(res.responseTime)
                }
            }

        private val ErrorToSingleMapper =
            object : Function<Throwable, SingleSource<ApiResponse<Any>>> {
                override fun apply(t: Throwable): SingleSource<ApiResponse<Any>> =
                    toErrorSingle(t)

                private fun toErrorSingle(t: Throwable): Single<ApiResponse<Any>> =
                    Single.error(ExceptionEngine.handleException(t))
            }

        /**
         * The check comes first, so doOnSuccess logs only accepted responses, and
         * onErrorResumeNext also catches the ApiExceptions thrown by the check.
         */
        override fun apply(single: Single<ApiResponse<Any>>): SingleSource<ApiResponse<Any>> =
            single.map(SuccessCheckMapper)
                .doOnSuccess(SingleResponseTimeLogger)
                .onErrorResumeNext(ErrorToSingleMapper)
                .compose(DialogLifecycleTransformer.singleTransformer())
    }

    /**
     * Turns a downloaded body into a cache entry and emits the cache name; key is the URL it was
     * fetched from.
     */
    class CacheResponseBodyMapper(private val key: String) :
        Function<ResponseBody, Single<String>> {

        override fun apply(res: ResponseBody): Single<String> = parseBody(res)

        private fun parseBody(res: ResponseBody): Single<String> {
            // The MD5 string of the key becomes the file name, so one URL always maps to the same
            // cache entry; a null digest falls back to "default", and every such URL then shares
            // that one entry.
            val cacheName = EncryptUtils.encryptMD5ToString(key) ?: "default"

            Logger.d("type->${res.contentType()}")

            // res.bytes() reads the whole body into memory before it is passed to
            // CacheHelper.putPdf under the lowercased name.
            CacheHelper.putPdf(cacheName.toLowerCase(), res.bytes())
            return Single.just(cacheName)
        }
    }

    /**
     * Feeds STS credentials from a response into AliOSSService.getUrl for the object key.
     */
    class OssStsTokenMapper(private val key: String) :
        Function<ApiResponse<AliOSSSTSModel>, Flowable<ApiResponse<String>>> {

        override fun apply(res: ApiResponse<AliOSSSTSModel>): Flowable<ApiResponse<String>> =
             fetchOssToken(res)

        private fun fetchOssToken(res: ApiResponse<AliOSSSTSModel>): Flowable<ApiResponse<String>> {
            // The !! throws a NullPointerException when the response has no data, which the
            // surrounding stream receives as an error.
            val data = res.data!!

            return AliOSSService.getUrl(data, key)
        }

    }

    /**
     * Joins the collected-info and real-name responses emitted by the zip in
     * getInvestorCollectedInfo into one response.
     */
    object InvestorInfoCombiner : BiFunction<ApiResponse<InvestorCollectedInfoModel>,
            ApiResponse<IDCardModel>, ApiResponse<InvestorCollectedInfoAndIDCardModel>> {

        override fun apply(
            info: ApiResponse<InvestorCollectedInfoModel>,
            idCard: ApiResponse<IDCardModel>
        ): ApiResponse<InvestorCollectedInfoAndIDCardModel> =
            combine(info, idCard)

        private fun combine(
            info: ApiResponse<InvestorCollectedInfoModel>,
            idCard: ApiResponse<IDCardModel>
        ): ApiResponse<InvestorCollectedInfoAndIDCardModel> {
            // Both responses must have the SUCCESS code and non-null data; the result then takes
            // its message and responseTime from the info response.
            if (info.code == SUCCESS.code && info.data != null
                && idCard.code == SUCCESS.code && idCard.data != null) return ApiResponse(
                code = SUCCESS.code,
                data = InvestorCollectedInfoAndIDCardModel(info.data,
                    idCard.data),
                message = info.message,
                responseTime = info.responseTime
            )
            // Any other pair yields ERROR_UNKNOWN with null data, so checked() turns it into an
            // ApiException, and its responseTime of -1 is never recorded because the logger runs
            // only after the check.
            return ApiResponse(
                code = ERROR_UNKNOWN.code,
                data = null,
                message = ERROR_UNKNOWN.description,
                responseTime = -1L
            )
        }
    }

    /**
     * Second step of login: it receives the getSalt response and issues the real login request
     * with a hashed password.
     */
    class LoginResponseMapper(
        private val password: String,
        private val mobile: String
    ) : Function<ApiResponse<StringModel>, Flowable<ApiResponse<UserModel>>> {

        override fun apply(response: ApiResponse<StringModel>): Flowable<ApiResponse<UserModel>> =
            login(response)

        private fun login(response: ApiResponse<StringModel>): Flowable<ApiResponse<UserModel>> {
            // A null data, a null result or an empty string all count as no salt; the exception
            // thrown here flows out of flatMap as a stream error and then goes through checked()'s
            // error mapper.
            val salt = response.data?.result?.takeUnless { it.isEmpty() } ?: throw IllegalArgumentException ("err: salt is empty!!")
            // A null hash from PasswordHasher also ends the login with an
            // IllegalArgumentException.
            val enPassword = PasswordHasher.hashWhenSet(password, salt) ?:throw IllegalArgumentException ("err: en password is empty!!")
            // Only the mobile and the hashed password are sent, so the plain password never leaves
            // this mapper.
            return hashMapOf(
                "mobile" to mobile,
                "password" to enPassword
            ).run {
                RemoteApi.service().login(this)
            }
        }

    }

    /**
     * uploadFiles & modify/create cert
     */
    class CertUploadMapper
    /**
     * delVoucherIds is star-typed because this class only passes it on to
     * TransferCertUpdatedModel.build.
     */
    constructor(
            private val delVoucherIds: MutableList<*>,
            private val action: Int,
            private val id: Long
    ) : Function<List<ApiResponse<AliOSSFileWrapModel>>, Single<ApiResponse<String>>> {

        override fun apply(resList: List<ApiResponse<AliOSSFileWrapModel>>): Single<ApiResponse<String>> {
            return upload(resList)
        }

        // Receives the upload results in the order concatMap produced them and sends exactly one
        // create or update request.
        fun upload(resList: List<ApiResponse<AliOSSFileWrapModel>>): Single<ApiResponse<String>> {
            // Both parameter sets are built whatever the action is, even though only one of them
            // is sent below.
            val createParams = TransferCertCreatedModel.build(resList)
            // toMutableList copies delVoucherIds, so the builder never receives the caller's list itself.
            val updatedParams = TransferCertUpdatedModel.build(resList, delVoucherIds.toMutableList())
            // Action 300 creates and 301 updates, both for the same id; any other value throws,
            // and inside flatMap that becomes an error for checked() to map.
            return when(action) {
                300 -> RemoteApi.ApiInstance.get().createTransferCert(id, createParams)
                301 -> RemoteApi.ApiInstance.get().updateTransferCert(id, updatedParams)
                else -> throw IllegalArgumentException("unknown upload action -> $action")
            }
        }
    }

    /**
     * Each access calls RemoteApi.service() again, so every request uses whatever service that
     * call returns at that moment.
     */
    private val api get() = RemoteApi.service()

    // The calls below that return ApiResponses end in checked(), so the caller gets only SUCCESS
    // responses, on the transformer's threads, and ApiExceptions for the rest.

    fun login(mobile: String, password: String) =
            api.getSalt(mobile).flatMap(LoginResponseMapper(password, mobile)).checked()

    /** Sign-up: sets the password with the sms code and returns the tokens. */
    fun loginWithVerifyCode(mobile: String, password: String, verifyCode: String) =
            api.getSalt(mobile).flatMap(LoginMapper(password, mobile, verifyCode)).checked()

    /**
     * The salt for the mobile is fetched first and then handed to ResetPasswordMapper together
     * with the new password and the SMS code.
     */
    fun resetPassword(mobile: String, newPassword: String, verifyCode: String) =
            api.getSalt(mobile).flatMap(ResetPasswordMapper(newPassword, mobile, verifyCode)).checked()

    /**
     * The type is sent as the enum constant's name string.
     */
    fun sendSmsCode(mobile: String, type: SmsCodeType) =
            api.sendSmsCode(mapOf("mobile" to mobile, "type" to type.name)).checked()

    /** Sends the current user's refresh token; the data's result is the new access token. */
    fun refreshToken() = api.refreshToken(mapOf("refreshToken" to
            UserRepository.getUser()?.userModel?.authToken?.refreshToken.orEmpty())).checked()

    /** Both passwords are hashed with the salt of the current user's mobile. */
    fun changePassword(oldPassword: String, newPassword: String) =
            api.getSalt(UserRepository.getUser()?.mobile.orEmpty())
                    .flatMap(ChangePasswordMapper(oldPassword, newPassword)).checked()

    /**
     * Takes no parameters; the result goes through the same code check as every other checked()
     * call.
     */
    fun getUserOrders() = api.getUserOrders().checked()

    fun userPositionList() = api.userPositionList().checked()

    /**
     * The fund id and the voucher number are passed to the request unchanged.
     */
    fun fundDetailByVoucher(fundId: Long, voucherNo: String) = api.fundDetailByVoucher(fundId, voucherNo).checked()

    fun fetchOrderCreationPre(fundId: Long, orderType: String) = api.fetchOrderCreationPre(fundId, orderType).checked()

    /**
     * cursor selects the page of net values to return.
     */
    fun getFundNetValueList(fundId: Long, cursor: String) = api.getFundNetValueList(fundId, cursor).checked()

    fun submitInfoCollection(params: Map<String, String>) = api.submitInfoCollection(params).checked()

    fun submitRiskEvaluation(params: Map<String, String>) = api.submitRiskEvaluation(params).checked()

    /**
     * The model object is passed as is instead of being built into a field map.
     */
    fun submitTaxStatement(model: TaxStatementModel) = api.submitTaxStatement(model).checked()

    fun updateCertTax(model: CertTaxModel) = api.updateCertTax(model).checked()

    fun getInvestorCertStatus() = api.getInvestorCertStatus().checked()

    fun getRealNameInfo() = api.getRealNameInfo().checked()

    /**
     * Sends the name and ID number as a two-entry string map.
     */
    fun submitRealName(name: String, idcard: String) =
            api.submitRealName(mapOf("name" to name, "idcard" to idcard)).checked()

    /**
     * Both names lead to the same getCertTax request.
     */
    fun queryTaxResidentInfo() = getCertTax()

    fun getCertTax() = api.getCertTax().checked()

    /**
     * zip pairs the two responses by order, and an error from either source ends the combined
     * stream; InvestorInfoCombiner decides whether the pair counts as a success.
     */
    fun getInvestorCollectedInfo() =
            Flowable.zip(api.getInvestorCollectedInfo(), api.getRealNameInfo(), InvestorInfoCombiner).checked()

    /**
     * The fee for fillAmount comes first, then the order's amount is submitted (action 300) or
     * changed (301). For a redemption fillAmount is the share, otherwise the amount.
     */
    fun submitOrderAction(action: Int, orderType: String, fundId: Long, orderId: Long, fillAmount: String) =
            api.getFee(fundId, orderType, fillAmount).flatMap(
                    if (orderType == "redemption") AssetActionMapper("", fillAmount, action, orderId)
                    else AssetActionMapper(fillAmount, "", action, orderId)).checked()

    /**
     * Gets write keys for the files, uploads them one by one in order, then creates (300) or
     * updates (301) the asset proof. The ID card sides are uploaded only when includeCards.
     */
    fun submitAssetProof(context: Context, action: Int, orderId: Long, certFiles: List<ByteArray>,
                         delCertIds: List<Long>, cardPosFile: ByteArray, cardNegFile: ByteArray,
                         includeCards: Boolean) =
            api.getOssWriteOrder(orderId, certFiles.size, 0)
                    .flatMap(AssetCertUploadMapper(certFiles, includeCards, cardPosFile, cardNegFile))
                    .concatMap(FileWrapUploadMapper(context))
                    .toList()
                    .flatMap(AssetProofMapper(delCertIds, action, orderId))
                    .checked()

    /** The same pipeline for the transfer vouchers of an order. */
    fun uploadTransferCertificate(context: Context, action: Int, orderId: Long,
                                  voucherFiles: List<ByteArray>, delImageIds: MutableList<Long>) =
            api.getOssWriteOrder(orderId, 0, voucherFiles.size)
                    .flatMap(VoucherUploadMapper(voucherFiles))
                    .concatMap(FileWrapUploadMapperAlt(context))
                    .toList()
                    .flatMap(CertUploadMapper(delImageIds, action, orderId))
                    .checked()

    /**
     * bindType is turned into a string because every value in the request map is a String.
     */
    fun submitBankCard(bindType: Int, orderId: Long, bankName: String, cardNo: String, bankBranch: String) =
            api.submitBankCard(orderId, mapOf("bindType" to bindType.toString(), "bankName" to bankName,
                    "cardNo" to cardNo, "bankBranch" to bankBranch)).checked()

    /**
     * The types array is passed through without changes.
     */
    fun getContacts(fundId: Long, types: Array<String>) = api.getContacts(fundId, types).checked()

    fun submitStatement(orderId: Long) = api.submitStatement(orderId).checked()

    /**
     * Gets the Aliyun OSS STS credentials; a response without the SUCCESS code reaches the caller
     * as an error.
     */
    fun getAliOSSSTS() = api.getAliOSSSTS().checked()

    /** Downloads the file at url into the pdf cache and emits its cache name on the main thread. */
    fun fetchPdf(url: String): Single<String> =
            api.download(url).flatMap(CacheResponseBodyMapper(url)).observeOn(AndroidSchedulers.mainThread())

    /**
     * Pages through videos of the given type using pageSize and the cursor.
     */
    fun getVideoList(type: String, pageSize: Int, cursor: String) = api.getVideoList(type, pageSize, cursor).checked()

    /**
     * The videoId is passed to the request without changes.
     */
    fun getVideoDetailVoucher(videoId: Long) = api.getVideoDetailVoucher(videoId).checked()

    /**
     * Sends only the fund id, and the response is checked like all the other calls.
     */
    fun appointmentOfFinancialPlanner(fundId: Long) = api.appointmentOfFinancialPlanner(fundId).checked()
}

/** Runs a response stream through FlowableApiTransformer, keeping its data type. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> Flowable<ApiResponse<T>>.checked() =
        compose(ApiRepository.FlowableApiTransformer) as Flowable<ApiResponse<T>>

/** Runs a response stream through SingleApiTransformer, keeping its data type. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> Single<ApiResponse<T>>.checked() =
        compose(ApiRepository.SingleApiTransformer) as Single<ApiResponse<T>>
