package cn.valvatro.cdam.data

import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.IDCardModel
import cn.valvatro.cdam.data.model.InvestorCollectedInfoAndIDCardModel
import cn.valvatro.cdam.data.model.InvestorCollectedInfoModel
import cn.valvatro.cdam.data.model.StringModel
import cn.valvatro.cdam.data.model.UserModel
import cn.valvatro.cdam.data.model.VersionBean
import cn.valvatro.cdam.data.local.CacheHelper
import cn.valvatro.cdam.data.remote.AliOSSService
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.data.remote.RemoteApi
import cn.valvatro.cdam.data.remote.exception.ApiException
import cn.valvatro.cdam.data.remote.exception.ExceptionHandler
import cn.valvatro.cdam.data.remote.response.ApiCode.ERROR_UNKNOWN
import cn.valvatro.cdam.data.remote.response.ApiCode.SUCCESS
import cn.valvatro.cdam.data.remote.response.ApiCode.VERSION_SUCCESS
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.PasswordHasher
import cn.valvatro.cdam.util.EncryptUtils
import com.orhanobut.logger.Logger
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import org.reactivestreams.Publisher

class ApiRepository {

    object FlowableApiTransformer : FlowableTransformer<ApiResponse<Any>, ApiResponse<Any>> {

        private val VersionCheckMapper =
            object : Function<ApiResponse<Any>, ApiResponse<Any>> {
                override fun apply(t: ApiResponse<Any>): ApiResponse<Any> =
                    checkResponse(t)

                // Version responses report success with their own code
                private fun checkResponse(response: ApiResponse<Any>) = response.also {
                    // Data of type VersionBean must carry VERSION_SUCCESS. Everything else,
                    // including null data, must carry SUCCESS or an ApiException is thrown.
                    when (response.data) {
                        is VersionBean ->  if (VERSION_SUCCESS.code != response.code) throw ApiException(response)
                        else -> if (SUCCESS.code != response.code) throw ApiException(response)
                    }
                }
            }

        private val ResponseTimeLogger =
            object : Consumer<ApiResponse<Any>> {
                override fun accept(res: ApiResponse<Any>) =
                    logResponseTime(res)

                private fun logResponseTime(res: ApiResponse<Any>) =
                    ErrorHandler.record(res.responseTime)
            }

        private val ErrorToFlowableMapper =
            object : Function<Throwable, Publisher<ApiResponse<Any>>> {
                override fun apply(t: Throwable): Publisher<ApiResponse<Any>> =
                    toErrorFlowable(t)

                private fun toErrorFlowable(t: Throwable): Flowable<ApiResponse<Any>> =
                    Flowable.error(ExceptionHandler.handleException(t))
            }

        /**
         * The code check runs before the response-time log, so only accepted responses are
         * recorded. The error mapper comes after both, so ApiExceptions thrown by the check also
         * pass through ExceptionHandler. The dialog transformer is composed last and wraps the
         * whole chain.
         */
        override fun apply(flowable: Flowable<ApiResponse<Any>>): Publisher<ApiResponse<Any>> =
            flowable.map(VersionCheckMapper)
                .doOnNext(ResponseTimeLogger)
                .onErrorResumeNext(ErrorToFlowableMapper)
                .compose(DialogLifecycleTransformer.flowableTransformer())
    }

    object SingleApiTransformer : SingleTransformer<ApiResponse<Any>, ApiResponse<Any>> {

        private val SuccessCheckMapper =
            object : Function<ApiResponse<Any>, ApiResponse<Any>> {
                override fun apply(t: ApiResponse<Any>): ApiResponse<Any> =
                    checkResponse(t)

                private fun checkResponse(response: ApiResponse<Any>) = response.also {
                    if (SUCCESS.code != response.code) throw ApiException(response)
                }
            }

        private val SingleResponseTimeLogger =
            object : Consumer<ApiResponse<Any>> {
                override fun accept(res: ApiResponse<Any>?) =
                    logResponseTime(res)

                private fun logResponseTime(res: ApiResponse<Any>?) {
                    // record is called only when a response and its responseTime are both present.
                    if (res?.responseTime != null) ErrorHandler.record(res.responseTime)
                }
            }

        private val ErrorToSingleMapper =
            object : Function<Throwable, SingleSource<ApiResponse<Any>>> {
                override fun apply(t: Throwable): SingleSource<ApiResponse<Any>> =
                    toErrorSingle(t)

                private fun toErrorSingle(t: Throwable): Single<ApiResponse<Any>> =
                    Single.error(ExceptionHandler.handleException(t))
            }

        /**
         * Same order as the Flowable chain. There is no VersionBean case, so every response must
         * carry SUCCESS.
         */
        override fun apply(single: Single<ApiResponse<Any>>): SingleSource<ApiResponse<Any>> =
            single.map(SuccessCheckMapper)
                .doOnSuccess(SingleResponseTimeLogger)
                .onErrorResumeNext(ErrorToSingleMapper)
                .compose(DialogLifecycleTransformer.singleTransformer())
    }

    class CacheResponseBodyMapper(private val key: String) :
        Function<ResponseBody, Single<String>> {

        override fun apply(res: ResponseBody): Single<String> = parseBody(res)

        private fun parseBody(res: ResponseBody): Single<String> {
            // The cache file name is the MD5 string of key, or "default" when that is null. Equal
            // keys therefore share one cached file.
            val cacheName = EncryptUtils.encryptMD5ToString(key) ?: "default"

            Logger.d("type->${res.contentType()}")

            // bytes() reads the whole body into memory and consumes it, so the body cannot be read
            // again.
            CacheHelper.putPdf(cacheName.toLowerCase(), res.bytes())
            return Single.just(cacheName)
        }
    }

    class OssStsTokenMapper(private val key: String) :
        Function<ApiResponse<AliOSSSTSModel>, Flowable<ApiResponse<String>>> {

        override fun apply(res: ApiResponse<AliOSSSTSModel>): Flowable<ApiResponse<String>> =
             fetchOssToken(res)

        private fun fetchOssToken(res: ApiResponse<AliOSSSTSModel>): Flowable<ApiResponse<String>> {
            // A response without STS data throws NullPointerException here, which reaches the
            // stream as an error.
            val data = res.data!!

            return AliOSSService.getUrl(data, key)
        }

    }

    /**
     * Pairs the investor info and ID card responses into one response.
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
            // Success needs both codes to be SUCCESS and both data to be non-null. The message and
            // responseTime come from the info response only.
            if (info.code == SUCCESS.code && info.data != null
                && idCard.code == SUCCESS.code && idCard.data != null) return ApiResponse(
                code = SUCCESS.code,
                data = InvestorCollectedInfoAndIDCardModel(info.data,
                    idCard.data),
                message = info.message,
                responseTime = info.responseTime
            )
            // Failure is returned, not thrown, as ERROR_UNKNOWN with null data and responseTime
            // -1L. A later SUCCESS check will turn it into an ApiException.
            return ApiResponse(
                code = ERROR_UNKNOWN.code,
                data = null,
                message = ERROR_UNKNOWN.description,
                responseTime = -1L
            )
        }
    }

    /**
     * Uses the salt from the first response to hash the password, then issues the login call.
     */
    class LoginResponseMapper(
        private val password: String,
        private val mobile: String
    ) : Function<ApiResponse<StringModel>, Flowable<ApiResponse<UserModel>>> {

        override fun apply(response: ApiResponse<StringModel>): Flowable<ApiResponse<UserModel>> =
            login(response)

        private fun login(response: ApiResponse<StringModel>): Flowable<ApiResponse<UserModel>> {
            // A missing or empty salt aborts with IllegalArgumentException before any login
            // request is sent.
            val salt = response.data?.result?.takeUnless { it.isEmpty() } ?: throw IllegalArgumentException ("err: salt is empty!!")
            // Only the salted hash is sent as the password. A null hash aborts the login the same
            // way.
            val enPassword = PasswordHasher.hashWhenSet(password, salt) ?:throw IllegalArgumentException ("err: en password is empty!!")
            return hashMapOf(
                "mobile" to mobile,
                "password" to enPassword
            ).run {
                RemoteApi.service().login(this)
            }
        }

    }

}
