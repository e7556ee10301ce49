/*
 * Shows a fund's announcements in a paged list with pull-to-refresh and load-more, and opens a
 * tapped announcement as a web page. The first load and every refresh pass a null cursor and
 * replace the list. Load-more passes the cursor saved from the previous page and appends to the
 * list. Every request is added to one CompositeDisposable, which is cleared when the view is
 * destroyed.
 */
package cn.valvatro.cdam.feature.fund

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.AliOSSFileReadingModel
import cn.valvatro.cdam.data.model.FundAnnouncementWrapModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.util.ToastHelper
import com.jcodecraeer.xrecyclerview.XRecyclerView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_fund_announcement.*

class FundAnnouncementFragment : Fragment() {
    companion object {
        private var TAG = this::class.java.simpleName
    }

    private val disposables = CompositeDisposable()
    // Read from the hosting activity's intent on first use, so the fragment must be attached by
    // then; it is -1 when the extra is missing.
    private val fundId: Long by lazy { activity!!.intent.getLongExtra("fund_id", -1) }
    // Cursor for the next page, where null requests the first page; both result handlers overwrite
    // it from the response.
    private var nextCursor: String? = null

    private val announcementAdapter: FundAnnouncementAdapter by lazy {
        FundAnnouncementAdapter(
            onItemClicked = {
                toAnnouncementDetail(it)
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_fund_announcement, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        xrv_fund_announcements.apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = announcementAdapter
            // progress indicator style for loading more
            setLoadingMoreProgressStyle(22)
            setLoadingMoreEnabled(true)

            // Refresh and load-more differ only in the cursor they send, the spinner they stop and
            // whether the results replace or extend the list.
            setLoadingListener(object : XRecyclerView.LoadingListener {
                override fun onRefresh() {
                    disposables.add(fetchItems(
                        cursor = null,
                        terminateCall = { xrv_fund_announcements.refreshComplete() },
                        successCall = { handleRefreshing(it) }
                    ))
                }

                override fun onLoadMore() {
                    disposables.add(fetchItems(
                        cursor = nextCursor,
                        terminateCall = { xrv_fund_announcements.loadMoreComplete() },
                        successCall = { handleLoadingMore(it) }
                    ))
                }
            })
        }

        // Reset so that the first load fetches the first page, just as a refresh does.
        nextCursor = null
        val dialog = DialogHelper.loading(context!!)
        dialog.show()
        fetchItems(
            cursor = nextCursor,
            terminateCall = { dialog.dismiss() },
            successCall = { handleRefreshing(it) }
        ).also(disposables::add)
    }

    // Asks for pages of 20 items. doFinally runs terminateCall after success, error or disposal,
    // so the dialog or spinner does not stay up. The response data is asserted non-null. Errors
    // that ErrorHandler does not handle are shown as a toast with their message.
    private fun fetchItems(
        cursor: String?,
        terminateCall: () -> Unit,
        successCall: (FundAnnouncementWrapModel) -> Unit
    ): Disposable =
        NetApi.getFundAnnouncements(fundId, cursor, 20)
            .doFinally { terminateCall() }
            .subscribe({ response -> successCall(response.data!!) },
                { t -> if (!ErrorHandler.handle(t, activity!!)) ToastHelper.show(t.message.toString()) })


    private fun handleRefreshing(model: FundAnnouncementWrapModel) {
        announcementAdapter.data.clear()
        nextCursor = model.page.nextCursor
        // A page without a next cursor is the last: loading more stops until a refresh.
        xrv_fund_announcements.setLoadingMoreEnabled(nextCursor != null)
        announcementAdapter.data.addAll(model.items ?: emptyList())
        announcementAdapter.notifyDataSetChanged()
    }

    // Appends through the adapter instead of clearing it. The cursor is updated the same way as on
    // refresh, so a page with no next cursor turns load-more off.
    private fun handleLoadingMore(model: FundAnnouncementWrapModel) {
        nextCursor = model.page.nextCursor
        xrv_fund_announcements.setLoadingMoreEnabled(nextCursor != null)
        announcementAdapter.appendItems(model.items ?: emptyList())
    }

    // Looks up a URL for the item's storage key while a loading dialog is tied to the request. A
    // response with null data shows an error toast; otherwise the page opens with the item's name
    // as its title.
    private fun toAnnouncementDetail(item: AliOSSFileReadingModel) {
        val urlSingle = NetApi.getFileUrl(item.fileOssKey)
        val dialog = DialogHelper.loading(context!!)
        urlSingle
            .compose(DialogLifecycleTransformer.bindDialog(dialog))
            .subscribe({
                if (null == it.data)
                    ToastHelper.show(R.string.error_get_url_failed)
                else
                    WebFragmentFactory.openPage(it.data, item.name)
            },
                { t -> if (!ErrorHandler.handle(t, activity!!)) ToastHelper.show(t.message.toString()) })
            .also(disposables::add)
    }

    override fun onDestroyView() {
        // clear() disposes pending requests but leaves the container usable, so a recreated view
        // can add new requests to it.
        disposables.clear()
        super.onDestroyView()
    }
}
