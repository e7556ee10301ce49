/*
 * Wraps ARouter navigation so callers open screens by method call instead of repeating path
 * strings and extra keys. Each method builds a Postcard for a fixed path, adds its arguments under
 * fixed keys and calls navigation() at once. build exposes only the Postcard step, for callers
 * that add their own extras.
 */
package cn.valvatro.cdam.helper

import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter

/**
 * 路由跳转
 */
object RouteHelper {

    /**
     * 首页 banner 详情
     */
    fun toBannerDetail(url: String) {
        // target_type is always the same fixed value here, and the given url goes under
        // target_data.
        ARouter.getInstance()
                .build("/cdam/home/banner")
                .withString("target_type", "target_type_url")
                .withString("target_data", url)
                .navigation()
    }

    /**
     * 跳转登录
     */
    fun toLogin() {
        ARouter.getInstance()
                .build("/cdam/login")
                .navigation()
    }

    /**
     * 快捷购买起点
     */
    fun toPurchaseProcess(orderId: Long) {
        // The three quick-flow starters differ only in path; each passes orderId as a Long under
        // order_id, so the destination must read that key with that type.
        ARouter.getInstance()
                .build("/cdam/fund/purchase")
                .withLong("order_id", orderId)
                .navigation()
    }

    /**
     * 快捷加仓起点
     */
    fun toPurchaseAddProcess(orderId: Long) {
        ARouter.getInstance()
                .build("/cdam/fund/purchase/add")
                .withLong("order_id", orderId)
                .navigation()
    }

    /**
     * 快捷赎回起点
     */
    fun toPurchaseRedeptionProcess(orderId: Long) {
        ARouter.getInstance()
                .build("/cdam/fund/purchase/redeption")
                .withLong("order_id", orderId)
                .navigation()
    }

    /**
     * 产品详情
     */
    fun toFundDetailPage(fundId: Long, voucherNo: String) {
        // voucherNo is passed as is, with no check, so an empty value still reaches the
        // destination.
        ARouter.getInstance()
                .build("/cdam/fund/detail")
                .withString("voucher_no", voucherNo)
                .withLong("fund_id",fundId)
                .navigation()
    }

    /**
     * Returns the Postcard without navigating, so the caller must still call navigation() after
     * adding extras.
     */
    fun build(path: String): Postcard {
       return ARouter.getInstance().build(path)
    }

    /**
     * 视频详情
     */
    fun toVideoDetail(videoType: String, videoId: Long,voucherNo: String) {
        // Only "study" and "product" map to a screen: "product" opens video_detail_of_product. Any
        // other value, even "Study", throws IllegalArgumentException before navigation starts.
        when (videoType) {
            "study" -> build("/cdam/video/video_detail_of_private")
                    .withLong("video_id", videoId)
                    .withString("voucher_no",voucherNo)
                    .navigation()

            "product" -> build("/cdam/video/video_detail_of_product")
                    .withLong("video_id", videoId)
                    .withString("voucher_no",voucherNo)
                    .navigation()
            else -> throw IllegalArgumentException("unknown videoType -> $videoType")
        }
    }

}
