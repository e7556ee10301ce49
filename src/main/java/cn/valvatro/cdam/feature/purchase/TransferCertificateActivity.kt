/*
 * Shows the transfer-payment details for a purchase order and lets the user pick transfer-voucher
 * images, then submits them. Order data comes from the launching intent. If the order already has
 * vouchers, their cloud images are loaded through signed OSS URLs, and the screen switches to
 * re-upload mode. The adapter's add and clear callbacks feed image changes back here. Each change
 * re-evaluates the submit button. On submit, only the locally picked images are read into bytes
 * and sent, together with the ids of any deleted cloud vouchers.
 */
package cn.valvatro.cdam.feature.purchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.OrderProcessModel
import cn.valvatro.cdam.data.remote.AliOSSService
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.picture.PictureObtainingHelper
import cn.valvatro.cdam.util.FileUtils
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.ToastHelper
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import java.math.BigDecimal
import java.math.RoundingMode

class TransferCertificateActivity : BaseActivity() {

    /**
     * 300 初次上传，301 重复上传
     */
    private var uploadAction: Int = 300
    /**
     * Ids of cloud vouchers the user removed in re-upload mode; they are sent on submit so the
     * server can drop them.
     */
    private val delImageIds: MutableList<Long> = mutableListOf()
    /**
     * Holds the STS credential fetch so it is disposed in onDestroy and cannot populate the list
     * after the screen is gone.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val pictureHelper by lazy { PictureObtainingHelper(this) }
    private val adapter by lazy {
        // The first callback opens the picker; the second receives the id of an image the user
        // removes.
        AssetProofAdapter(this, mutableListOf(), { addImage() }, { toClearImage(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_certificate)
        initToolbar(true)

        findViewById<RecyclerView>(R.id.rv_items).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_items).adapter = adapter

        val data = getData()
        // The non-null assertion throws if the order carries no amount block.
        val amount = data.amount!!
        // The total is the apply amount plus the fee, rounded to two places with banker's
        // rounding; for example, 1000 and 2.5 give 1002.50.
        val totalAmount =
            BigDecimal(amount.applyAmount).add(BigDecimal(amount.fee)).setScale(2, RoundingMode.HALF_EVEN)
                .toPlainString()
        val tvPurchaseTransferTotalAmount = findViewById<TextView>(R.id.tv_purchase_transfer_total_amount)
        tvPurchaseTransferTotalAmount.text = getString(
            R.string.purchase_transfer_total_amount,
            NumberUtils.parseToCommaFormat(totalAmount)
        )
        val tvPurchaseTransferAmountPrompt = findViewById<TextView>(R.id.tv_purchase_transfer_amount_prompt)
        tvPurchaseTransferAmountPrompt.text = getString(
            R.string.purchase_transfer_amount_prompt,
            NumberUtils.parseToCommaFormat(amount.applyAmount),
            NumberUtils.parseToCommaFormat(amount.fee)
        )
        val tvTransferAccountBank = findViewById<TextView>(R.id.tv_transfer_account_bank)
        tvTransferAccountBank.text = data.fund.raisingAccBank + data.fund.raisingAccBankBranch
        val tvTransferAccountNumber = findViewById<TextView>(R.id.tv_transfer_account_number)
        tvTransferAccountNumber.text = TransactionProcessHelper.formatBankCard(data.fund.raisingAccBankCardNo)
        val tvTransferAccountName = findViewById<TextView>(R.id.tv_transfer_account_name)
        tvTransferAccountName.text = data.fund.raisingAccName
        val tvTransferAccountLargePaymentNumber = findViewById<TextView>(R.id.tv_transfer_account_large_payment_number)
        tvTransferAccountLargePaymentNumber.text = TransactionProcessHelper.formatBankCard(data.fund.largePayNo)
        val tvTransferAccountRemark = findViewById<TextView>(R.id.tv_transfer_account_remark)
        tvTransferAccountRemark.text =
            getString(R.string.purchase_transfer_account_remark_content, data.fund.raisingRemark)

        // Without an existing voucher the list starts empty, so the button check disables submit.
        // Otherwise the button is re-evaluated once the cloud images arrive through
        // onTransferImageUpdate.
        if (data.voucher == null) {
            uploadAction = 300
            updateSubmitBtnStatus()
        } else {
            uploadAction = 301
            disposables.add(
                TransactionProcessHelper.fetchAliOSSSTS(this) {
                    initTransferImage(it, data.voucher.vouchers)
                }
            )
        }

        val btnSubmit = findViewById<Button>(R.id.btn_submit)
        btnSubmit.setOnClickListener { uploadImages() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.d("from gallery -> ${data?.data}")
    }

    private fun addImage() {
        // The first callback receives one Uri, the second a list; an empty list is ignored. The
        // last argument caps the selection at the adapter's remaining slots.
        pictureHelper.obtainPicture({
            onTransferImageUpdate(listOf(ImageModel(ImageModel.NEW, it)))
        }, {
            if (it.isNotEmpty()) {
                onTransferImageUpdate(it.map { uri -> ImageModel(ImageModel.NEW, uri) })
            }
        }, adapter.getAddibleCount())
    }

    /**
     * 云端的凭证
     */
    private fun initTransferImage(
        stsModel: AliOSSSTSModel, vouchers: List<OrderProcessModel.VoucherApproveModel.VoucherModel>
    ) {
        val imageModels = mutableListOf<ImageModel>()
        vouchers.forEach {
            // Each OSS key is turned into a signed URL using the fetched STS credentials. The
            // server id is kept so a later deletion can be reported in delImageIds.
            val imageUrl = AliOSSService.presignUrl(stsModel, it.fileOssKey)
            imageModels.add(ImageModel(it.id, Uri.parse(imageUrl)))
        }
        onTransferImageUpdate(imageModels)
    }

    private fun onTransferImageUpdate(images: List<ImageModel>) {
        adapter.items.addAll(images)
        adapter.notifyDataSetChanged()
        updateSubmitBtnStatus()
    }

    private fun uploadImages() {
        val imageBytes = mutableListOf<ByteArray>()
        adapter.items.forEach {
            // 本地新增的图片 id 为负数
            if (it.id < 0L) {
                // If any new image cannot be read, the return leaves uploadImages entirely, and
                // nothing is sent.
                val fileBytes = FileUtils.readFileBytes(this, it.uri)
                if (fileBytes != null) {
                    imageBytes.add(fileBytes)
                } else {
                    ToastHelper.showToast("获取文件二进制数据失败")
                    return
                }
            }
        }
        // Existing cloud images are not re-sent; only bytes of new images and the deleted ids go
        // up. A loading dialog is bound to the request, and success closes the screen.
        ApiRepository.uploadTransferCertificate(
            this, uploadAction, getData().id, imageBytes, delImageIds
        ).compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(this)))
            .subscribe({
                ToastHelper.showToast("提交成功")
                finish()
            }, {
                // The message is shown as a toast only when ErrorHandler reports that it did not
                // handle the error itself.
                if (!ErrorHandler.handleError(it, this)) {
                    ToastHelper.showToast(it.message.toString())
                }
            })
    }

    private fun toClearImage(id: Long) {
        // 重复上传时记录被删除的云端凭证
        if (uploadAction == 301 && id != ImageModel.NEW) {
            delImageIds.add(id)
        }
        updateSubmitBtnStatus()
    }

    /**
     * 根据上传方式要求，更新提交按钮的状态
     */
    private fun updateSubmitBtnStatus() {
        val items = adapter.items
        when (uploadAction) {
            300 -> findViewById<Button>(R.id.btn_submit)
                .isEnabled = items.isNotEmpty()
            301 -> {
                // 必须存在本地凭证或被删除了部分凭证才允许提交
                val localExists = adapter.items.any { it.id == ImageModel.NEW }
                findViewById<Button>(R.id.btn_submit).isEnabled =
                    (localExists || delImageIds.size > 0) && adapter.items.isNotEmpty()
            }
            else -> throw IllegalArgumentException("unknown upload action -> $uploadAction")
        }
    }

    /**
     * The order is re-read from the intent on every call; a missing extra makes the cast fail.
     */
    private fun getData() = intent.getSerializableExtra("order_data") as OrderProcessModel

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
