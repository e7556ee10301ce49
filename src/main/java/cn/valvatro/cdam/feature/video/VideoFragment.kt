/*
 * Shows a paged list of videos under two tabs: study courses (videoType 0, tag "study") and road
 * shows (videoType 1, tag "product"). Both tabs go through getVideoList with pageSize and a
 * numeric cursor, and handleToVideoListResult either replaces or appends the adapter's data. It
 * then stores the server's next cursor for the next load-more request. Tapping a study item opens
 * its detail page directly. A road-show item first needs a login, then a voucher request and a
 * risk-level check in doRouter. The view must exist while callbacks run, so pending requests are
 * cleared in onDestroyView.
 */
package cn.valvatro.cdam.feature.video

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseFragment
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.model.VideoDetailVoucherModel
import cn.valvatro.cdam.data.model.VideoLIstSingleModel
import cn.valvatro.cdam.data.model.VideoListInfoModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.CertRiskHelper
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import cn.valvatro.cdam.view.SwipeRefreshView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class VideoFragment : BaseFragment() {

    /**
     * Requested page length. handleToVideoListResult also compares each page's item count against
     * it to pick the SwipeRefreshView item count.
     */
    private val pageSize = 20
    /**
     * Holds every request's subscription, so onDestroyView can cancel them together.
     */
    private val disposables = CompositeDisposable()

    private var videoType = 0   //0 私塾课btn选中   1 路演btn选中
    /**
     * Paging position, sent as a string. 0 requests the first page, and each non-empty page
     * overwrites it with that page's nextCursor.
     */
    private var cursor = 0
    private var videoAdapter: VideoAdapter? = null
    /**
     * Reassigned by each loader to the type it is about to request. Item clicks and doRouter pass
     * it on as the detail page's video type, and onResume reads it to decide whether to reload.
     */
    private var videoTypeTag = "study"


    override fun getFragmentID(): FragmentID {
        return FragmentID.VIDEO_LIST
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The study tab is the starting tab, so its first page is requested before the listeners
        // and adapter are set up.
        resetState()
        loadStudyList(cursor.toString())
        initTabListeners()
        initListView()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        // When the last list requested was the road-show list, resuming reloads it from the first
        // page with isRefresh true, replacing whatever was shown. A study list is not reloaded on
        // resume.
        if ("product" == videoTypeTag) {
            cursor = 0
            loadProductList(cursor.toString())
        }
        super.onResume()
    }


    private fun resetState() {
        videoType = 0
        cursor = 0
    }

    /**
     * 私塾课
     */
    private fun loadStudyList(cursor: String, isRefresh: Boolean = true) {
        // The loading dialog is bound to this request through DialogLifecycleTransformer in the
        // compose step below.
        val dialog = DialogHelper.loading(activity!!)
        videoTypeTag = "study"
        val disposable = ApiRepository.getVideoList(videoTypeTag, pageSize, cursor).compose(DialogLifecycleTransformer.bindDialog(dialog))
                .subscribe({ response ->
                    if (null == response.data) {
                        ToastHelper.show("系统异常")
                    } else {
                        // isRefresh is forwarded so a first page replaces the list and a load-more
                        // page is appended.
                        handleToVideoListResult(response.data, isRefresh)
                    }
                    // Both the success and error branches reset the refreshing and loading flags,
                    // so the pull and load-more indicators stop whichever way the request ends.
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setRefreshing(false)
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setLoading(false)
                }, Consumer { throwable ->
                    if (!ErrorHandler.handle(throwable, activity!!)) {
                            ToastHelper.show(throwable.message.toString())
                    }
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setRefreshing(false)
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setLoading(false)
                })
        disposables.add(disposable)


    }

    /**
     * 路演
     */
    private fun loadProductList(cursor: String, isRefresh: Boolean = true) {
        val dialog = DialogHelper.loading(activity!!)
        // Same flow as loadStudyList with the "product" tag. Setting the tag here is what makes
        // onResume reload this list later.
        videoTypeTag = "product"
        val disposable = ApiRepository.getVideoList(videoTypeTag, pageSize, cursor).compose(DialogLifecycleTransformer.bindDialog(dialog))
                .subscribe({ response ->
                    if (null == response.data) {
                        ToastHelper.show("系统异常")
                    } else {
                        handleToVideoListResult(response.data, isRefresh)
                    }
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setRefreshing(false)
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setLoading(false)
                }, Consumer<Throwable> { throwable ->
                    if (!ErrorHandler.handle(throwable, activity!!)) {
                            ToastHelper.show(throwable.message.toString())
                    }
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setRefreshing(false)
                    view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setLoading(false)
                })
        disposables.add(disposable)

    }

    /**
     * 路演验证投资者定级
     */
    private fun checkInvestorRiskLevel(id: Long?) {
        val dialog = DialogHelper.loading(activity!!)

        // The id is force-unwrapped, so an item without an id throws before any request is made.
        val disposable = ApiRepository.getVideoDetailVoucher(id!!)
                .compose(DialogLifecycleTransformer.bindDialog(dialog))
                .subscribe({ response ->
                    if (null != response.data) {
                        doRouter(response.data, id)
                    } else {
                        ToastHelper.show("系统异常")
                    }
                }, Consumer { throwable ->
                    if (!ErrorHandler.handle(throwable, activity!!)) {
                            ToastHelper.show(throwable.message.toString())
                    }
                })
        disposables.add(disposable)

    }

    private fun doRouter(data: VideoDetailVoucherModel, id: Long?) {
        // The voucher response leads to one of three results. With no fundMatch, the
        // risk-assessment prompt is shown. With a matching level, the detail page opens with the
        // returned voucherNo. With a level that doesn't match, a dialog offers to keep browsing
        // (open the detail page anyway) or to redo the risk assessment.
        if (null == data.fundMatch) {
            //未做测评，弹窗
            CertRiskHelper(activity!!)
                    .showPrompt("cert_name_risk")
        } else {
            //已做测评
            if (data.fundMatch.levelMatch) {
                //匹配，正常路由
                gotoDetailActivity(videoTypeTag, id, data.voucherNo)
            } else {
                //不匹配，弹窗
                DialogHelper.choose(activity!!, getString(R.string.cert_risk_tolerance_prompt), getString(R.string.cert_risk_tolerance_prompt_content),
                        getString(R.string.cert_continue_browsing),
                        getString(R.string.cert_renew_risk_assessment),
                        { dialog ->
                            gotoDetailActivity(videoTypeTag, id, data.voucherNo)
                        },
                        { dialog ->
                            CertRiskHelper.startRiskAssessment()
                        }
                ).show()
            }
        }
    }

    /**
     * 跳转到详情
     */
    private fun gotoDetailActivity(videoType: String, videoId: Long?, voucherNo: String) {
        // Study items reach this with an empty voucherNo. A null videoId throws here.
        RouteHelper.toVideoDetail(videoType, videoId!!, voucherNo)
    }

    /**
     * 界面的点击监听
     */
    private fun initTabListeners() {

        //私塾课
        view!!.findViewById<RelativeLayout>(R.id.private_school).setOnClickListener {
            // A tap on the tab that is already selected returns early, so the list is not reloaded
            // twice.
            if (videoType == 0) {
                return@setOnClickListener
            }
            videoType = 0
            cursor = 0
            // The no-data mask stays visible until handleToVideoListResult receives a non-empty
            // page and hides it.
            setNoDataMaskVisible(true)
            updateTabSelection(videoType)
            loadStudyList(cursor.toString())
        }

        //路演
        view!!.findViewById<RelativeLayout>(R.id.road_show).setOnClickListener {
            if (1 == videoType) {
                return@setOnClickListener
            }

            videoType = 1
            cursor = 0
            updateTabSelection(videoType)
            setNoDataMaskVisible(true)
            loadProductList(cursor.toString())
        }
    }

    /**
     * 加载列表
     */
    private fun initListView() {
        // One adapter per created view. clearAdapterItems force-unwraps it, so it must not run
        // before this line.
        videoAdapter = VideoAdapter(activity)
        view!!.findViewById<ListView>(R.id.lv_video).adapter = videoAdapter

        view!!.findViewById<ListView>(R.id.lv_video).setOnItemClickListener { parent, view, position, id ->
            var video = videoAdapter?.getItem(position) as VideoLIstSingleModel

            // The branch follows videoType, the selected tab. The detail type passed on is
            // videoTypeTag, the tag of the last list requested.
            if (videoType == 0) {   //私塾
                gotoDetailActivity(videoTypeTag, video.id, "")
            } else if (videoType == 1) {    //路演
                // Road-show items need a login. Without one, only the login dialog is shown and no
                // voucher request is made.
                if (!UserRepository.isLoggedIn()) {
                    DialogHelper.clearPatternAndLogin(activity!!).show()
                } else {
                    checkInvestorRiskLevel(video.id) //校验风险等级
                }
            }
        }

        view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light)
        // Starting item count handed to the view. handleToVideoListResult changes it after each
        // non-empty page.
        view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setItemCount(pageSize)
        view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setOnRefreshListener {
            // A pull-to-refresh restarts from the first page, and the loader's default isRefresh
            // true makes the response replace the adapter data.
            cursor = 0

            if (videoType == 0) {//私塾课
                loadStudyList(cursor.toString())

                // The adapter is cleared right after the request is started, not when its response
                // arrives.
                clearAdapterItems()
            } else if (videoType == 1) {//路演
                loadProductList(cursor.toString())

                clearAdapterItems()
            }
        }


        view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setOnLoadMoreListener {
            if (videoType == 0) {
                // isRefresh false makes the result handler append this page instead of replacing
                // the list.
                loadStudyList(cursor.toString(), false) //获取更多数据
            } else if (videoType == 1) {
                // Both tabs request with the stored cursor, the nextCursor of the last page.
                loadProductList(cursor.toString(), false) //获取更多数据
            }

        }

    }

    /**
     * 处理获取列表的结果
     */
    private fun handleToVideoListResult(result: VideoListInfoModel?, isRefresh: Boolean = true) {
        // An empty page clears the adapter and shows the no-data mask; an empty page fetched by
        // load more keeps the loaded items.
        if (result == null || result.result.items.isEmpty()) {
            if (isRefresh) {
                clearAdapterItems()
                setNoDataMaskVisible(true)
            }
        } else {
            // Takes the next cursor from the server's page info. It must be present and parse as
            // an Int, or this line throws.
            cursor = result.result?.page?.nextCursor?.toInt()!!

            // setData replaces the list with this page; addData appends it to the items already
            // loaded.
            if (isRefresh) {
                videoAdapter?.setData(result)
            } else {
                videoAdapter?.addData(result)
            }

            // With pageSize 20, a page of 7 items sets the item count to Integer.MAX_VALUE, while
            // a full page of 20 resets it to pageSize.
            if (result.result.items.size < pageSize) {
                view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setItemCount(Integer.MAX_VALUE)
            } else {
                view!!.findViewById<SwipeRefreshView>(R.id.srv_refresh).setItemCount(pageSize)
            }

            // Any non-empty page, whether a refresh or a load-more, hides the mask.
            setNoDataMaskVisible(false)
        }
    }

    private fun setNoDataMaskVisible(visible: Boolean) {
        if (visible) {
            // Shown with VISIBLE and hidden with GONE, so the hidden mask takes no layout space.
            view!!.findViewById<LinearLayout>(R.id.ll_nodata).setVisibility(View.VISIBLE)
        } else {
            view!!.findViewById<LinearLayout>(R.id.ll_nodata).setVisibility(View.GONE)
        }
    }


    private fun clearAdapterItems() {
        // Throws if called before initListView has created the adapter.
        videoAdapter!!.clearData()
    }

    /**
     * 更新tab状态
     */
    private fun updateTabSelection(tab: Int) {
        // The selected tab gets the accent colour on both its label and underline. The other tab
        // gets the primary font colour and a white underline. Any value other than 0 or 1 changes
        // nothing.
        if (tab == 0) {
            view!!.findViewById<TextView>(R.id.tv_private_school).setTextColor(getColor(R.color.font_accent))
            view!!.findViewById<View>(R.id.v_private_school).setBackgroundColor(getColor(R.color.font_accent))

            view!!.findViewById<TextView>(R.id.tv_road_show).setTextColor(getColor(R.color.font_primary))
            view!!.findViewById<View>(R.id.v_road_show).setBackgroundColor(getColor(R.color.white))
        } else if (tab == 1) {
            view!!.findViewById<TextView>(R.id.tv_private_school).setTextColor(getColor(R.color.font_primary))
            view!!.findViewById<View>(R.id.v_private_school).setBackgroundColor(getColor(R.color.white))

            view!!.findViewById<TextView>(R.id.tv_road_show).setTextColor(getColor(R.color.font_accent))
            view!!.findViewById<View>(R.id.v_road_show).setBackgroundColor(getColor(R.color.font_accent))
        }

    }

    private fun getColor(colorRes: Int): Int {
        // Resolves colours through the host activity, so this throws if the fragment is detached.
        return ContextCompat.getColor(activity!!, colorRes)
    }

    override fun onDestroyView() {
        // Stops pending callbacks, which dereference view!! and would fail once the view is gone.
        // clear() keeps the container usable for the next view of this fragment.
        disposables.clear()
        // The disposables are cleared before the superclass tears the view down.
        super.onDestroyView()
    }

}
