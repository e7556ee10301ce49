/*
 * Real-name certification form. When the view is created, it asks the server for any stored name
 * and ID number and prefills them. The submit button validates both values and then posts them.
 * The two requests share one CompositeDisposable, cleared when the view goes, and a successful
 * submit calls notifyActivityNext.
 */
package cn.valvatro.cdam.feature.certification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseFragment
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_real_name.*

/**
 * 实名认证: name and ID card number. Known values are filled in first.
 */
class RealNameFragment : BaseFragment() {

    private val disposables = CompositeDisposable()

    override fun getFragmentID() = FragmentID.CERT_REAL_NAME

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_real_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Someone not yet certified has no real name on the server, so a failure stays silent.
        disposables.add(ApiRepository.getRealNameInfo().subscribe({
            // A successful response with null data leaves the fields untouched.
            it.data?.let { info ->
                cet_real_name.input.setText(info.name)
                cet_id_card.input.setText(info.idcard)
            }
        }, { Logger.d("no real name yet -> ${it.message}") }))
        btn_real_name_submit.setOnClickListener { attemptSubmit() }
    }

    private fun attemptSubmit() {
        val name = cet_real_name.input.text.toString().trim()
        val idCard = cet_id_card.input.text.toString().trim()
        // The only checks are a non-blank name and an ID of exactly 18 characters after trimming.
        // Any 18 characters pass, letters included, while a 15-character number is rejected with a
        // toast.
        if (name.isEmpty() || idCard.length != 18) {
            ToastHelper.show(R.string.real_name_invalid)
            return
        }
        // The loading dialog is bound to the submit request. A failure toasts the error's message,
        // and the form stays as typed.
        disposables.add(ApiRepository.submitRealName(name, idCard)
                .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(context!!)))
                .subscribe({ notifyActivityNext() }, { ToastHelper.show(it.message.toString()) }))
    }

    override fun onDestroyView() {
        // clear keeps the container usable if the fragment gets a new view.
        disposables.clear()
        super.onDestroyView()
    }
}
