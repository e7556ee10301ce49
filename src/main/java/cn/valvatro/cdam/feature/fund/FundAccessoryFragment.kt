/*
 * Lists a fund's documents in a plain ListView. onViewCreated fetches the contract and risk
 * disclosure entries for the fund_id in the activity's intent. It mirrors them into items and into
 * the adapter's names, records their count in arguments under accessory_count, and asks
 * FundDetailActivity to refresh. A tap resolves the file's URL from its OSS key, then opens a PDF
 * viewer or a web page. Both requests share a CompositeDisposable that is cleared with the view,
 * and both report errors through ActivityErrorConsumer.
 */
package cn.valvatro.cdam.feature.fund

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.FundContractWrapModel
import cn.valvatro.cdam.feature.purchase.ActivityErrorConsumer
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.PDFViewActivity
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable

/**
 * 产品附件: the fund's documents. Their count goes to the tab title through the activity; a PDF
 * opens in PDFViewActivity, anything else as a web page.
 */
class FundAccessoryFragment : Fragment() {

    private val disposables = CompositeDisposable()
    private val items = mutableListOf<FundContractWrapModel.ContractModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        ListView(context).apply {
            adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
            setOnItemClickListener { _, _, position, _ -> open(items[position]) }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the intent has no fund_id, -1 is passed to the request unchanged.
        val fundId = activity!!.intent.getLongExtra("fund_id", -1L)
        ApiRepository.getContacts(fundId, arrayOf("contract", "risk_disclosure"))
            .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(context!!)))
            .subscribe({ res ->
                items.clear()
                // A response with no data empties the list, so the adapter shows nothing and the
                // recorded count becomes 0.
                items.addAll(res.data?.items ?: emptyList())
                @Suppress("UNCHECKED_CAST")
                ((view as ListView).adapter as ArrayAdapter<String>).apply {
                    // Clearing before adding keeps each adapter row at the same index as items, so
                    // a tap at position n opens items[n].
                    clear()
                    addAll(items.map { it.name })
                }
                (arguments ?: Bundle().also { arguments = it }).putInt("accessory_count", items.size)
                (activity as? FundDetailActivity)?.notifyDataChangedFromFragment()
            }, ActivityErrorConsumer(activity!!))
            .also { disposables.add(it) }
    }

    private fun open(item: FundContractWrapModel.ContractModel) {
        NetApi.getFileUrl(item.fileOssKey)
            .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(context!!)))
            .subscribe({
                // A successful response with a null URL only shows a toast.
                val url = it.data
                when {
                    url == null -> ToastHelper.show(R.string.error_get_url_failed)
                    // The .pdf test is on the OSS key and ignores case, so a key ending in .PDF
                    // opens PDFViewActivity with the URL and the document name as the page title.
                    item.fileOssKey.endsWith(".pdf", true) -> startActivity(
                        Intent(context, PDFViewActivity::class.java)
                            .putExtra("web_url", url)
                            .putExtra("page_title", item.name)
                    )
                    else -> WebFragmentFactory.openPage(url, item.name)
                }
            }, ActivityErrorConsumer(activity!!))
            .also { disposables.add(it) }
    }

    override fun onDestroyView() {
        // clear leaves the container usable for a later view of the same fragment.
        disposables.clear()
        super.onDestroyView()
    }
}
