/*
 * Declares every server endpoint as a Retrofit method and builds the single service behind them.
 * ApiInstance lazily creates one OkHttp client and one Retrofit instance. Every call passes
 * through addBaseParams, which adds the saved base parameters and the current user's bearer token
 * to requests aimed at the base URL, and each call runs on the io scheduler. Methods return
 * Flowable, except the file-upload submissions and download, which return Single; callers such as
 * NetApi unwrap the ApiResponse with checked().
 */
package cn.valvatro.cdam.data.remote

import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.BaseRequestParams
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.AliOSSWriteOrderModel
import cn.valvatro.cdam.data.model.AssetProofCreatedModel
import cn.valvatro.cdam.data.model.AssetProofUpdatedModel
import cn.valvatro.cdam.data.model.CertTaxModel
import cn.valvatro.cdam.data.model.FundAnnouncementWrapModel
import cn.valvatro.cdam.data.model.FundContractWrapModel
import cn.valvatro.cdam.data.model.FundDetailModel
import cn.valvatro.cdam.data.model.FundDetailVoucherModel
import cn.valvatro.cdam.data.model.FundNetValueWrapModel
import cn.valvatro.cdam.data.model.FundsWrapModel
import cn.valvatro.cdam.data.model.IDCardModel
import cn.valvatro.cdam.data.model.InvestorCollectedInfoModel
import cn.valvatro.cdam.data.model.MessageListModel
import cn.valvatro.cdam.data.model.OrderCreationPreModel
import cn.valvatro.cdam.data.model.OrderProcessModel
import cn.valvatro.cdam.data.model.StringModel
import cn.valvatro.cdam.data.model.TaxStatementModel
import cn.valvatro.cdam.data.model.TokenModel
import cn.valvatro.cdam.data.model.TransferCertCreatedModel
import cn.valvatro.cdam.data.model.TransferCertUpdatedModel
import cn.valvatro.cdam.data.model.UserModel
import cn.valvatro.cdam.data.model.UserOrdersModel
import cn.valvatro.cdam.data.model.UserPositionListModel
import cn.valvatro.cdam.data.model.VersionBean
import cn.valvatro.cdam.data.model.VideoDetailVoucherModel
import cn.valvatro.cdam.data.model.VideoListInfoModel
import cn.valvatro.cdam.data.model.VideoModel
import cn.valvatro.cdam.data.remote.response.ApiResponse
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

/**
 * The server's endpoints. Bodies are JSON; every response is an ApiResponse.
 */
@JvmSuppressWildcards
interface RemoteApi {

    // user: the salt of a mobile hashes every password sent (PasswordHasher)
    @GET("user/salt") fun getSalt(@Query("mobile") mobile: String): Flowable<ApiResponse<StringModel>>
    /**
     * Replies with a UserModel whose authToken, once saved in a User marked logged in, is the
     * token that addBaseParams sends.
     */
    @POST("user/login") fun login(@Body params: Map<String, String>): Flowable<ApiResponse<UserModel>>
    /**
     * Posts to user/register and answers with a bare TokenModel, not the UserModel that login
     * returns.
     */
    @POST("user/register") fun loginWithVerifyCode(@Body params: Map<String, String>): Flowable<ApiResponse<TokenModel>>
    /**
     * Body maps carry string values only, so numbers must be sent as strings.
     */
    @POST("user/password/reset") fun resetPassword(@Body params: Map<String, String>): Flowable<ApiResponse<String>>
    @POST("user/password/change") fun changePassword(@Body params: Map<String, String>): Flowable<ApiResponse<String>>
    /**
     * The reply is a single string in a StringModel rather than a TokenModel.
     */
    @POST("user/token/refresh") fun refreshToken(@Body params: Map<String, String>): Flowable<ApiResponse<StringModel>>
    @POST("sms/send") fun sendSmsCode(@Body params: Map<String, String>): Flowable<ApiResponse<String>>

    // investor certification
    @GET("cert/status") fun getInvestorCertStatus(): Flowable<ApiResponse<StringModel>>
    /**
     * GET and POST share the path cert/real-name: reading returns an IDCardModel, and writing
     * takes a string map.
     */
    @GET("cert/real-name") fun getRealNameInfo(): Flowable<ApiResponse<IDCardModel>>
    @POST("cert/real-name") fun submitRealName(@Body params: Map<String, String>): Flowable<ApiResponse<String>>
    @GET("cert/info-collection") fun getInvestorCollectedInfo(): Flowable<ApiResponse<InvestorCollectedInfoModel>>
    @POST("cert/info-collection") fun submitInfoCollection(@Body params: Map<String, String>): Flowable<ApiResponse<String>>
    @POST("cert/risk-evaluation") fun submitRiskEvaluation(@Body params: Map<String, String>): Flowable<ApiResponse<String>>
    /**
     * cert/tax is read with GET, first declared with POST using a TaxStatementModel, and changed
     * with PUT, whose CertTaxModel also carries uId.
     */
    @GET("cert/tax") fun getCertTax(): Flowable<ApiResponse<CertTaxModel>>
    @POST("cert/tax") fun submitTaxStatement(@Body model: TaxStatementModel): Flowable<ApiResponse<String>>
    @PUT("cert/tax") fun updateCertTax(@Body model: CertTaxModel): Flowable<ApiResponse<String>>

    // funds
    @GET("fund/list") fun getFundsWrapInfo(@Query("cursor") cursor: String, @Query("pageSize") pageSize: Int): Flowable<ApiResponse<FundsWrapModel>>
    /**
     * Its voucherNo is the query value that fundDetailByVoucher takes, so this call comes first.
     */
    @GET("fund/{fundId}/voucher") fun getFundDetailVoucher(@Path("fundId") fundId: Long): Flowable<ApiResponse<FundDetailVoucherModel>>
    @GET("fund/{fundId}/detail") fun fundDetailByVoucher(@Path("fundId") fundId: Long, @Query("voucherNo") voucherNo: String): Flowable<ApiResponse<FundDetailModel>>
    /**
     * Pages by cursor only, without a page size, unlike the announcement list.
     */
    @GET("fund/{fundId}/net-values") fun getFundNetValueList(@Path("fundId") fundId: Long, @Query("cursor") cursor: String): Flowable<ApiResponse<FundNetValueWrapModel>>
    /**
     * A null cursor is dropped from the query by Retrofit.
     */
    @GET("fund/{fundId}/announcements") fun getFundAnnouncements(@Path("fundId") fundId: Long, @Query("cursor") cursor: String?, @Query("pageSize") pageSize: Int): Flowable<ApiResponse<FundAnnouncementWrapModel>>
    /**
     * Retrofit sends types as one repeated parameter per array element; for example, [contract,
     * risk_disclosure] becomes types=contract&types=risk_disclosure.
     */
    @GET("fund/{fundId}/contracts") fun getContacts(@Path("fundId") fundId: Long, @Query("types") types: Array<String>): Flowable<ApiResponse<FundContractWrapModel>>
    /**
     * orderType is passed as given, and the reply's orderId keys the order/{orderId} calls below.
     */
    @GET("fund/{fundId}/order-pre") fun fetchOrderCreationPre(@Path("fundId") fundId: Long, @Query("orderType") orderType: String): Flowable<ApiResponse<OrderCreationPreModel>>
    /**
     * amount is a string, so the decimal reaches the server unchanged, and the fee comes back as
     * StringModel.result.
     */
    @GET("fund/{fundId}/fee") fun getFee(@Path("fundId") fundId: Long, @Query("orderType") orderType: String, @Query("amount") amount: String): Flowable<ApiResponse<StringModel>>
    @POST("fund/{fundId}/appointment") fun appointmentOfFinancialPlanner(@Path("fundId") fundId: Long): Flowable<ApiResponse<String>>

    // orders and positions; 300 actions create (POST), 301 actions update (PUT)
    @GET("order/list") fun getUserOrders(): Flowable<ApiResponse<UserOrdersModel>>
    @GET("position/list") fun userPositionList(): Flowable<ApiResponse<UserPositionListModel>>
    /**
     * Returns the whole OrderProcessModel, including every step done so far.
     */
    @GET("order/{orderId}/process") fun getOrderProcess(@Path("orderId") orderId: Long): Flowable<ApiResponse<OrderProcessModel>>
    @POST("order/{orderId}/amount") fun submitBuy(@Path("orderId") orderId: Long, @Body params: Map<String, String>): Flowable<ApiResponse<String>>
    /**
     * Same path as submitBuy, but sent with PUT instead of POST.
     */
    @PUT("order/{orderId}/amount") fun submitSell(@Path("orderId") orderId: Long, @Body params: Map<String, String>): Flowable<ApiResponse<String>>
    /**
     * Sends two integer counts and returns STS credentials plus the object keys the upload writes
     * to.
     */
    @GET("order/{orderId}/oss-keys") fun getOssWriteOrder(@Path("orderId") orderId: Long, @Query("assetCerts") assetCerts: Int, @Query("vouchers") vouchers: Int): Flowable<ApiResponse<AliOSSWriteOrderModel>>
    /**
     * Returns Single, not Flowable, like the other upload submissions. The two submitAssetProof
     * overloads differ only by body type, which Kotlin resolves at compile time.
     */
    @POST("order/{orderId}/asset-proof") fun submitAssetProof(@Path("orderId") orderId: Long, @Body model: AssetProofCreatedModel): Single<ApiResponse<String>>
    /**
     * The PUT overload, chosen by passing an AssetProofUpdatedModel body.
     */
    @PUT("order/{orderId}/asset-proof") fun submitAssetProof(@Path("orderId") orderId: Long, @Body model: AssetProofUpdatedModel): Single<ApiResponse<String>>
    /**
     * Takes the keys built by TransferCertCreatedModel.build from the upload responses.
     */
    @POST("order/{orderId}/transfer-cert") fun createTransferCert(@Path("orderId") orderId: Long, @Body model: TransferCertCreatedModel): Single<ApiResponse<String>>
    @PUT("order/{orderId}/transfer-cert") fun updateTransferCert(@Path("orderId") orderId: Long, @Body model: TransferCertUpdatedModel): Single<ApiResponse<String>>
    @POST("order/{orderId}/bank-card") fun submitBankCard(@Path("orderId") orderId: Long, @Body params: Map<String, String>): Flowable<ApiResponse<String>>
    /**
     * Sends no body; the order id in the path is the only input.
     */
    @POST("order/{orderId}/statement") fun submitStatement(@Path("orderId") orderId: Long): Flowable<ApiResponse<String>>

    // messages
    @GET("message/list") fun getMessageList(@Query("pageSize") pageSize: Int, @Query("cursor") cursor: String): Flowable<ApiResponse<MessageListModel>>
    /**
     * Has no body and no parameters besides the base ones that addBaseParams appends.
     */
    @POST("message/read-all") fun readAllMessages(): Flowable<ApiResponse<String>>

    // videos
    @GET("video/list") fun getVideoList(@Query("type") type: String, @Query("pageSize") pageSize: Int, @Query("cursor") cursor: String): Flowable<ApiResponse<VideoListInfoModel>>
    /**
     * voucherNo may be null, and Retrofit then leaves it out of the query.
     */
    @GET("video/detail") fun getVideo(@Query("type") type: String, @Query("videoId") videoId: Long, @Query("voucherNo") voucherNo: String?): Flowable<ApiResponse<VideoModel>>
    /**
     * Same voucher shape as the fund one, keyed by video id.
     */
    @GET("video/{videoId}/voucher") fun getVideoDetailVoucher(@Path("videoId") videoId: Long): Flowable<ApiResponse<VideoDetailVoucherModel>>

    // app and files
    @GET("app/version") fun checkVersion(@Query("appId") appId: String, @Query("platform") platform: String): Flowable<ApiResponse<VersionBean>>
    /**
     * Returns STS credentials with bucket and endpoint; NetApi.getFileUrl signs file URLs with a
     * fresh set.
     */
    @GET("oss/sts") fun getAliOSSSTS(): Flowable<ApiResponse<AliOSSSTSModel>>
    /**
     * A full URL replaces the base URL, so addBaseParams adds no parameters or token unless that
     * URL starts with the base URL. Returns the raw body, with no ApiResponse wrapper.
     */
    @GET fun download(@Url url: String): Single<ResponseBody>

    companion object {
        // service(), ApiInstance.get() and instance() all return the same lazily built object.
        fun service(): RemoteApi = ApiInstance.get()
    }

    /**
     * The one service of the app. Its base URL is the system property cdam.api.base.
     */
    object ApiInstance {

        /**
         * Read once, when ApiInstance is first touched; the fallback is a local address. Retrofit
         * rejects a base URL without a trailing slash, and addBaseParams matches request URLs
         * against this same string by prefix.
         */
        private val baseUrl = System.getProperty("cdam.api.base", "http://localhost:8080/")

        /**
         * Built on first use and shared afterwards; lazy's default synchronized mode means
         * concurrent first calls still build it only once.
         */
        private val api: RemoteApi by lazy {
            // The connection may take up to 15 s and each read up to 30 s before the call fails.
            val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(Interceptor { addBaseParams(it) })
                    .build()
            // Gson maps JSON bodies to and from the models.
            Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Calls run on the io scheduler; the transformers of ApiRepository move results on.
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build()
                    .create(RemoteApi::class.java)
        }

        fun get(): RemoteApi = api

        fun instance(): RemoteApi = api

        /**
         * Requests to the server carry the saved BaseRequestParams as query parameters and the
         * logged-in user's token as "Authorization: Bearer <token>". Other hosts (file downloads)
         * get neither.
         */
        private fun addBaseParams(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            // A plain text prefix test on the whole URL. Anything not starting with baseUrl is
            // sent exactly as built, for example a download URL on another host.
            if (!request.url().toString().startsWith(baseUrl)) return chain.proceed(request)
            val url = request.url().newBuilder()
            // OkHttp appends each saved pair even when the URL already has that key, so a key
            // present in both appears twice.
            BaseRequestParams.load().forEach { (key, value) -> url.addQueryParameter(key, value) }
            val builder = request.newBuilder().url(url.build())
            // The header is added only for a user marked logged in with a non-null token. Any null
            // along the chain, or a logged-out user, leaves the request without it.
            UserRepository.getUser()?.takeIf { it.isLogin() }?.userModel?.authToken?.token?.let {
                builder.header("Authorization", "Bearer $it")
            }
            // Proceeds with the rebuilt request, so later interceptors and the server see the
            // added query parameters and header.
            return chain.proceed(builder.build())
        }
    }
}
