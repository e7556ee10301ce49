/*
 * Starts the app process: AppHelper is initialized first, then the base request parameters are
 * saved, logging gets an Android adapter, the route table is filled and push is registered. The
 * parameters are saved here because RemoteApi's interceptor loads them for every request, so they
 * must exist before any screen calls the server. AppRoutes maps every /cdam/... path to its
 * activity class, so a screen reached by path through ARouter must be listed there.
 */
package cn.valvatro.cdam

import android.app.Application
import cn.valvatro.cdam.data.local.BaseRequestParams
import cn.valvatro.cdam.feature.aid.NetErrorActivity
import cn.valvatro.cdam.feature.auth.LoginActivity
import cn.valvatro.cdam.feature.fund.FundDetailActivity
import cn.valvatro.cdam.feature.fund.InvestorRiskConfirmActivity
import cn.valvatro.cdam.feature.home.BannerWebActivity
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.feature.purchase.AssetProofActivity
import cn.valvatro.cdam.feature.purchase.BankCardBindingActivity
import cn.valvatro.cdam.feature.purchase.FundPurchaseActivity
import cn.valvatro.cdam.feature.purchase.FundPurchaseAddActivity
import cn.valvatro.cdam.feature.purchase.FundRedemptionActivity
import cn.valvatro.cdam.feature.purchase.InvestorStatementActivity
import cn.valvatro.cdam.feature.purchase.TransferCertificateActivity
import cn.valvatro.cdam.feature.video.VideoDetailOfPrivateActivity
import cn.valvatro.cdam.feature.video.VideoDetailOfProductActivity
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.android.arouter.routes.`ARouter$$Group$$arouter`
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.xiaomi.mipush.sdk.MiPushClient

/**
 * 应用入口：初始化工具、请求参数、日志、路由与推送
 */
class CdamApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppHelper.init(this)
        // Must run before any request, because RemoteApi's interceptor appends whatever
        // BaseRequestParams.load() returns to each server URL.
        BaseRequestParams.save()
        Logger.addLogAdapter(AndroidLogAdapter())
        // Routes are registered by hand: there is no annotation processor or dex scan here.
        LogisticsCenter.addRouteGroupDynamic("arouter", `ARouter$$Group$$arouter`())
        // The group name cdam matches the first segment of every path in AppRoutes and the group
        // each RouteMeta names. ARouter uses that group to find a route, so the three must agree.
        LogisticsCenter.addRouteGroupDynamic("cdam", AppRoutes())
        ARouter.init(this)
        MiPushClient.registerPush(this, getString(R.string.mipush_app_id), getString(R.string.mipush_app_key))
    }

    /**
     * 应用内全部 /cdam/... 路由
     */
    private class AppRoutes : IRouteGroup {
        /**
         * Adds one ACTIVITY route per map entry to atlas, keyed by path. If a path appeared twice
         * in the map literal, only its last class would be kept. A new screen needs its own line
         * here to be reachable by path; for example, the /cdam/login and /cdam/aid/net_error paths
         * that ErrorHandler builds through RouteHelper are listed here.
         */
        override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
            mapOf(
                "/cdam/main" to MainActivity::class.java,
                "/cdam/login" to LoginActivity::class.java,
                "/cdam/aid/net_error" to NetErrorActivity::class.java,
                "/cdam/home/banner" to BannerWebActivity::class.java,
                "/cdam/fund/detail" to FundDetailActivity::class.java,
                "/cdam/fund/risk_confirm" to InvestorRiskConfirmActivity::class.java,
                "/cdam/fund/purchase" to FundPurchaseActivity::class.java,
                "/cdam/fund/purchase/add" to FundPurchaseAddActivity::class.java,
                "/cdam/fund/purchase/redeption" to FundRedemptionActivity::class.java,
                "/cdam/fund/purchase/asset_proof" to AssetProofActivity::class.java,
                "/cdam/fund/purchase/investor_statement" to InvestorStatementActivity::class.java,
                "/cdam/fund/purchase/bind_bank_card" to BankCardBindingActivity::class.java,
                "/cdam/fund/purchase/transfer_certificate" to TransferCertificateActivity::class.java,
                "/cdam/video/video_detail_of_private" to VideoDetailOfPrivateActivity::class.java,
                "/cdam/video/video_detail_of_product" to VideoDetailOfProductActivity::class.java
            ).forEach { (path, target) ->
                atlas[path] = RouteMeta.build(RouteType.ACTIVITY, target, path, "cdam", null, -1, Int.MIN_VALUE)
            }
        }
    }
}
