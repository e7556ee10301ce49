/*
 * Builds the app's modal dialogs as ready-made AlertDialog objects. Each builder inflates a layout
 * and passes it to an AlertDialog.Builder themed Dialog_Bullet, or Dialog_Loading for the spinner,
 * then calls create(), fills the views and wires the buttons to callbacks that receive the dialog.
 * None of the dialog builders calls show(), so the caller must show the returned dialog; the image
 * preview methods instead show a fragment directly. Button callbacks decide whether the dialog
 * closes: the choose defaults dismiss it, while prompt, inputAmount and the risk prompt leave that
 * to the caller's lambda.
 */
package cn.valvatro.cdam.helper.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.support.annotation.ColorRes
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import cn.valvatro.cdam.AppHelper
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.model.FundFeeRuleModel
import cn.valvatro.cdam.helper.RouteHelper

object DialogHelper {

    /**
     * The right button passes the same number shown as content to activity.tel and then dismisses.
     * The left button keeps chooseWithNoTitle's default, which only dismisses.
     */
    fun telConsultation(activity: Activity): AlertDialog {
        return chooseWithNoTitle(
            context = activity,
            content = "021-00000000",
            leftText = activity.getString(R.string.common_cancel),
            rightText = activity.getString(R.string.tel_call),
            onRightClicked = { dialog ->
                activity.tel("021-00000000")
                dialog.dismiss()
            }
        )
    }

    /**
     * The message is the cancel-account text with the hotline number appended. The right button
     * hands a service-centre route string to AppRouter.open before dismissing.
     */
    fun cancelAccountConsultation(activity: Activity): AlertDialog {
        return chooseWithNoTitle(
            context = activity,
            content = activity.getString(R.string.cancel_account_text) + "021-00000000",
            leftText = activity.getString(R.string.common_cancel),
            rightText = activity.getString(R.string.contact_customer_service),
            onRightClicked = { dialog ->
                AppRouter.open(activity,"carcs://service_center")
                dialog.dismiss()
            }
        )
    }

    /**
     * No leftText or onLeftClicked is passed, so the left button shows the default cancel text and
     * only dismisses.
     */
    fun clearPatternAndLogin(activity: Activity): AlertDialog {
        return chooseWithNoTitle(
            context = activity,
            content = activity.getString(R.string.auth_to_login_prompt),
            rightText = activity.getString(R.string.auth_to_login),
            onRightClicked = { dialog ->
                UserRepository.getUser()?.let {
                    // Drops the stored pattern code and persists the change keyed by the user's
                    // mobile. With no current user this step is skipped and the login route still
                    // opens.
                    it.patternLockCode = null
                    UserRepository.saveUser(it.mobile, it)
                }
                // For a result, so a login closing with 2100 starts the caller's risk check.
                RouteHelper.build("/cdam/login").navigation(activity, 2100)
                dialog.dismiss()
            }
        )
    }

    /**
     * Cancelable, so the back key closes the spinner even while the work behind it is still
     * running.
     */
    fun loading(context: Context): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.Dialog_Loading)

        builder
            .setView(R.layout.view_loading)
            .setCancelable(true)

        val dialog = builder.create()
        // The width is 100 raw pixels, not dp, so its on-screen size depends on density: on a 3x
        // screen it is about 33dp wide. The height wraps the spinner view.
        dialog.window.setLayout(100, WindowManager.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    @SuppressLint("InflateParams")
    fun promptRiskTolerance(
        context: Activity,
        content: CharSequence = AppHelper.getApplication().getString(R.string.cert_risk_tolerance_prompt_content),
        leftText: CharSequence = AppHelper.getApplication().getString(R.string.cert_continue_browsing),
        rightText: CharSequence = AppHelper.getApplication().getString(R.string.cert_renew_risk_assessment),
        onContinueBrowsing: (dialog: AlertDialog) -> Unit,
        onReRiskAssess: (dialog: AlertDialog) -> Unit
    ): AlertDialog {
        // The title is fixed here. Both buttons forward to the caller's lambdas, which replace
        // choose's dismissing defaults, so those lambdas must dismiss the dialog themselves.
        return choose(
            context = context,
            title = context.getString(R.string.cert_risk_tolerance_prompt),
            content = content,
            leftText = leftText,
            rightText = rightText,
            onLeftClicked = { onContinueBrowsing.invoke(it) },
            onRightClicked = { onReRiskAssess.invoke(it) }
        )
    }

    /**
     * Confirm is the only button, and the default onConfirm does nothing. With the defaults, the
     * dialog therefore closes only when cancelled, for example with the back key.
     */
    @SuppressLint("InflateParams")
    fun prompt(
        context: Activity,
        title: CharSequence = AppHelper.getApplication().getString(R.string.common_dialog_prompt_title),
        content: CharSequence,
        @ColorRes contentColor: Int = R.color.font_hint,
        confirmText: CharSequence = AppHelper.getString(R.string.common_confirm),
        onConfirm: (dialog: AlertDialog) -> Unit = {}
    ): AlertDialog {

        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)

        // The view is inflated with a null parent, which is why InflateParams is suppressed; the
        // dialog becomes its parent once setView attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_prompt, null, false)

        val dialog = builder
            .setView(view)
            .setCancelable(true)
            .create()

        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        tvTitle.text = title

        val tvContent = view.findViewById<TextView>(R.id.tv_dialog_content)
        tvContent.text = content
        // contentColor is a color resource id resolved through AppHelper.getColor. Passing a
        // literal ARGB value here would be read as a resource id.
        tvContent.setTextColor(AppHelper.getColor(contentColor))

        val btnConfirm = view.findViewById<Button>(R.id.btn_dialog_confirm)
        btnConfirm.text = confirmText
        // The dialog is created before the listener is set, so the lambda captures the finished
        // dialog and hands it to onConfirm on each click.
        btnConfirm.setOnClickListener {
            onConfirm.invoke(dialog)
        }

        return dialog
    }


    /**
     * Same wiring as prompt; only the inflated layout differs. That layout must also contain
     * tv_dialog_title, tv_dialog_content and btn_dialog_confirm, or the text assignments below
     * throw on a null view.
     */
    @SuppressLint("InflateParams")
    fun promptByWhiteStyle(
        context: Activity,
        title: CharSequence = AppHelper.getApplication().getString(R.string.common_dialog_prompt_title),
        content: CharSequence,
        @ColorRes contentColor: Int = R.color.font_hint,
        confirmText: CharSequence = AppHelper.getString(R.string.common_confirm),
        onConfirm: (dialog: AlertDialog) -> Unit = {}
    ): AlertDialog {

        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)

        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_prompt_by_white_style, null, false)

        val dialog = builder
            .setView(view)
            .setCancelable(true)
            .create()

        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        tvTitle.text = title

        val tvContent = view.findViewById<TextView>(R.id.tv_dialog_content)
        tvContent.text = content
        tvContent.setTextColor(AppHelper.getColor(contentColor))


        val btnConfirm = view.findViewById<Button>(R.id.btn_dialog_confirm)
        btnConfirm.text = confirmText
        btnConfirm.setOnClickListener {
            onConfirm.invoke(dialog)
        }

        return dialog
    }

    /**
     * Left and right each forward the dialog to their lambda, and both lambdas default to plain
     * dismissal. The title defaults to the common prompt title.
     */
    @SuppressLint("InflateParams")
    fun choose(
        context: Activity,
        title: CharSequence = AppHelper.getApplication().getString(R.string.common_dialog_prompt_title),
        content: CharSequence? = null,
        leftText: CharSequence = AppHelper.getApplication().getString(R.string.common_cancel),
        rightText: CharSequence = AppHelper.getApplication().getString(R.string.common_confirm),
        onLeftClicked: (dialog: AlertDialog) -> Unit = { dialog -> dialog.dismiss() },
        onRightClicked: (dialog: AlertDialog) -> Unit = { dialog -> dialog.dismiss() }
    ): AlertDialog {

        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)

        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_choose, null, false)

        val dialog = builder
            .setView(view)
            .setCancelable(true)
            .create()

        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        tvTitle.text = title

        val tvContent = view.findViewById<TextView>(R.id.tv_dialog_content)
        // content may be null, which leaves the content view empty rather than hiding it.
        tvContent.text = content


        val btnLeft = view.findViewById<Button>(R.id.btn_dialog_left)
        btnLeft.text = leftText
        btnLeft.setOnClickListener {
            onLeftClicked.invoke(dialog)
        }


        val btnRight = view.findViewById<Button>(R.id.btn_dialog_right)
        btnRight.text = rightText
        btnRight.setOnClickListener {
            onRightClicked.invoke(dialog)
        }


        return dialog
    }

    /**
     * Like choose, but it uses a layout without a title view and requires non-null content. The
     * telephone, cancel-account and login presets above all build on it.
     */
    @SuppressLint("InflateParams")
    fun chooseWithNoTitle(
        context: Activity,
        content: CharSequence,
        leftText: CharSequence = AppHelper.getApplication().getString(R.string.common_cancel),
        rightText: CharSequence = AppHelper.getApplication().getString(R.string.common_confirm),
        onLeftClicked: (dialog: AlertDialog) -> Unit = { dialog -> dialog.dismiss() },
        onRightClicked: (dialog: AlertDialog) -> Unit = { dialog -> dialog.dismiss() }
    ): AlertDialog {

        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)

        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_choose_no_title, null, false)

        val dialog = builder
                .setView(view)
                .setCancelable(true)
                .create()

        val tvContent = view.findViewById<TextView>(R.id.tv_dialog_content)
        tvContent.text = content


        val btnLeft = view.findViewById<Button>(R.id.btn_dialog_left)
        btnLeft.text = leftText
        btnLeft.setOnClickListener {
            onLeftClicked.invoke(dialog)
        }


        val btnRight = view.findViewById<Button>(R.id.btn_dialog_right)
        btnRight.text = rightText
        btnRight.setOnClickListener {
            onRightClicked.invoke(dialog)
        }


        return dialog
    }


    /**
     * Unlike the other builders, this one takes context last. items are copied with toMutableList,
     * so later changes to the caller's list do not reach the adapter. FeeRateRuleAdapter renders
     * the rows in a vertical LinearLayoutManager list.
     */
    @SuppressLint("InflateParams")
    fun promptFeeRule(title: CharSequence, ruleName: CharSequence, feeName: CharSequence, items: List<FundFeeRuleModel>, context: Activity): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)

        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_fee_rule, null, false)

        val dialog = builder
            .setView(view)
            .setCancelable(true)
            .create()

        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        tvTitle.text = title

        val tvRuleName = view.findViewById<TextView>(R.id.tv_rule_name)
        tvRuleName.text = ruleName

        val tvFeeName = view.findViewById<TextView>(R.id.tv_fee_name)
        tvFeeName.text = feeName

        val rvFeeRules = view.findViewById<RecyclerView>(R.id.rv_fee_rules)
        rvFeeRules.layoutManager = LinearLayoutManager(context)
        rvFeeRules.adapter = FeeRateRuleAdapter(items.toMutableList())

        val btnConfirm = view.findViewById<Button>(R.id.btn_dialog_confirm)
        // Confirm keeps the button text from its layout and only dismisses.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
        }

        return dialog
    }

    /**
     * The field's raw text goes to onSubmit exactly as typed, possibly empty. Nothing here parses
     * it as an amount or dismisses the dialog, so onSubmit has to do both; it receives the dialog
     * typed as Dialog.
     */
    @SuppressLint("InflateParams")
    fun inputAmount(
        context: Activity,
        title: String,
        prompt: String,
        onSubmit: (dialog: Dialog, input: String) -> Unit
    ): AlertDialog {

        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)

        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_input, null, false)

        val dialog = builder
            .setView(view)
            .setCancelable(true)
            .create()

        val amountPrompt = view.findViewById<TextView>(R.id.tv_dialog_content_prompt)
        amountPrompt.text = prompt

        val etInput = view.findViewById<EditText>(R.id.et_dialog_input)

        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        tvTitle.text = title

        val btnConfirm = view.findViewById<Button>(R.id.btn_dialog_confirm)
        btnConfirm.setOnClickListener {
            onSubmit.invoke(dialog, etInput.text.toString())
        }

        return dialog
    }

    @SuppressLint("InflateParams")
    fun selectBank(
        context: Activity,
        bankNames: Array<String>,
        onSelect: (bankCode: String) -> Unit
    ): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)

        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_select_bank, null, false)

        val dialog = builder
            .setView(view)
            .setCancelable(true)
            .create()

        val picker = view.findViewById<NumberPicker>(R.id.picker_bank)
        picker.minValue = 0
        // bankNames must not be empty: with no entries maxValue becomes -1, which NumberPicker
        // rejects. The range 0..size-1 also makes picker.value a direct index into bankNames.
        picker.maxValue = bankNames.size - 1
        picker.displayedValues = bankNames
        // Turning wrapping off stops the wheel from looping from the last bank name back to the
        // first.
        picker.wrapSelectorWheel = false

        val cancel = view.findViewById<View>(R.id.tv_dialog_cancel)
        cancel.setOnClickListener {
            dialog.dismiss()
        }

        val select = view.findViewById<View>(R.id.tv_dialog_select)
        select.setOnClickListener {
            // The chosen display name is turned into a bank code by SystemWrapper before onSelect
            // runs. For example, with three names and the wheel on the second, bankNames[1] is
            // looked up. The dialog is dismissed only after the callback returns.
            onSelect.invoke(SystemWrapper.getBankCodeByBankName(bankNames[picker.value]))
            dialog.dismiss()
        }

        return dialog
    }

    /**
     * Wraps the single uri in a one-element array. currPosition defaults to 0, the only valid
     * index into that array.
     */
    fun previewImage(context: FragmentActivity, uri: Uri, currPosition: Int = 0) {
        previewImages(context, arrayOf(uri), currPosition)
    }

    /**
     * Unlike the dialog builders, this shows the preview at once as a fragment tagged "image
     * preview" and returns nothing. currPosition is passed unchanged to
     * ImagePreviewFragment.newInstance together with the array.
     */
    fun previewImages(context: FragmentActivity, uriArray: Array<Uri>, currPosition: Int) {
        ImagePreviewFragment.newInstance(uriArray, currPosition)
            .show(context.supportFragmentManager, "image preview")
    }

}
