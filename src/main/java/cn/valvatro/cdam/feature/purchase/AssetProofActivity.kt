/*
 * Lets the user attach asset proof pictures and the front and back of an ID card for an order,
 * then submits them in one request. onCreate picks the mode from the "asset_proof_data" extra:
 * without it the page starts empty with action 300; with it, action 301 loads the existing certs
 * and ID card sides from OSS through signed URLs. Picks, loads and clears all go through the
 * status setters and onAssetImageUpdate, and each of these ends by re-running
 * updateSubmitBtnStatus. uploadImages reads new cert files, re-encodes both displayed ID card
 * sides and sends them with the ids of deleted certs.
 */
package cn.valvatro.cdam.feature.purchase

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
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
import cn.valvatro.cdam.util.ImageCompressor
import cn.valvatro.cdam.util.ToastHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_asset_proof.*

/**
 * 资产确认凭证及身份证照片提交页面
 */
class AssetProofActivity : BaseActivity() {

    // Side status is 0 for the add frame and 1 for the picture. These starting values are always
    // replaced, because both branches of onCreate set each side through its update method.
    private var idCardPositiveStatus: Int = 0
    private var idCardNegativeStatus: Int = 1
    // Only 300 and 301 are accepted by updateSubmitBtnStatus; it is sent to the server as the
    // action of the submission.
    private var uploadAction: Int = 300

    private val pictureHelper: PictureObtainingHelper by lazy {
        PictureObtainingHelper(this)
    }

    private lateinit var curPositiveUri: Uri
    private lateinit var curNegativeUri: Uri

    // The adapter calls back addAssetImage from its add slot and toClearAssetImage with the item
    // id when a picture is cleared.
    private val adapter: AssetProofAdapter by lazy {
        AssetProofAdapter(
            this,
            mutableListOf(),
            { addAssetImage() },
            { id -> toClearAssetImage(id) }
        )
    }

    // Set on every successful ID card load, including the initial loads from OSS, so it does not
    // mean the user changed anything.
    private var isIDCardModified: Boolean = false

    // Only a user pick sets this, so pictures loaded from OSS alone never count as a change in
    // edit mode.
    private var isIDCardUpdated: Boolean = false

    // Ids of existing certs the user cleared in edit mode; they are passed to the server on
    // submit.
    private val delCertIds: MutableList<Long> = mutableListOf()

    private val disposables: CompositeDisposable = CompositeDisposable()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_asset_proof)
        initToolbar(true)

        rv_items.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv_items.adapter = adapter

        fl_add_card_positive.setOnClickListener {
            pictureHelper.obtainPicture({
                onIDCardPositiveUpdate(it)
                isIDCardUpdated = true
            }, {
                // A multi-pick that returns nothing leaves the current picture and flags as they
                // are.
                if (it.isNotEmpty()) {
                    onIDCardPositiveUpdate(it[0])
                    isIDCardUpdated = true
                }
            })
        }

        // curPositiveUri is set in onIDCardPositiveUpdate, which runs before this view is shown
        // with a picture.
        civ_card_positive.image.setOnClickListener {
            DialogHelper.previewImage(this, curPositiveUri)
        }
        civ_card_positive.clear.setOnClickListener {
            updateIDCardPositiveStatus(0)
        }

        fl_add_card_negative.setOnClickListener {
            pictureHelper.obtainPicture({
                onIDCardNegativeUpdate(it)
                isIDCardUpdated = true
            }, {
                if (it.isNotEmpty()) {
                    onIDCardNegativeUpdate(it[0])
                    isIDCardUpdated = true
                }
            })
        }
        civ_card_negative.image.setOnClickListener {
            DialogHelper.previewImage(this, curNegativeUri)
        }
        civ_card_negative.clear.setOnClickListener {
            updateIDCardNegativeStatus(0)
        }


        btn_submit.setOnClickListener { uploadImages() }

        // No data extra means a first submission (action 300), where both sides start as add
        // frames. With data (action 301), both sides are shown as pictures before their URLs
        // arrive.
        if (getData() == null) {
            // 首次进入交易信息提交清单
            uploadAction = 300
            updateIDCardPositiveStatus(0)
            updateIDCardNegativeStatus(0)
        } else {
            // 修改交易信息提交清单
            uploadAction = 301
            updateIDCardPositiveStatus(1) // 默认有身份证照片
            updateIDCardNegativeStatus(1) // 默认有身份证照片

            // init images
            disposables.add(
                TransactionProcessHelper.fetchAliOSSSTS(this) { stsModel ->
                    getData()?.let { data ->
                        initCertsImage(stsModel, data.certs)
                        initIDCardImage(stsModel, data.idcard)
                    }
                }
            )
        }
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only logs the returned uri.
        Logger.d("from gallery -> ${data?.data}")
    }

    private fun addAssetImage() {
        pictureHelper.obtainPicture({
            onAssetImageUpdate(listOf(ImageModel(ImageModel.NEW, it)))
        }, {
            if (it.isNotEmpty()) {
                val assets = mutableListOf<ImageModel>().apply {
                    for (uri in it) {
                        add(ImageModel(ImageModel.NEW, uri))
                    }
                }

                onAssetImageUpdate(assets)
            }
        }, limitCount = adapter.getAddibleCount())
    }

    // Existing certs keep their server id, which is how uploadImages skips re-uploading them and
    // how toClearAssetImage records their deletion.
    private fun initCertsImage(stsModel: AliOSSSTSModel, assets: List<OrderProcessModel.CertsAndIDCardModel.CertsModel>) {
        val imageModels = mutableListOf<ImageModel>().apply {
            for (asset in assets) {
                val presignUrl = AliOSSService.presignUrl(stsModel, asset.fileOssKey)
                add(ImageModel(asset.id, Uri.parse(presignUrl)))
            }
        }

        onAssetImageUpdate(imageModels)
    }

    /**
     * 初始化 oss 上的身份证 正反面照片
     */
    private fun initIDCardImage(stsModel: AliOSSSTSModel, card: OrderProcessModel.CertsAndIDCardModel.IDCardCertModel) {
        val posUrl = AliOSSService.presignUrl(stsModel, card.cardPosOssKey)
        val negUrl = AliOSSService.presignUrl(stsModel, card.cardNegOssKey)

        // init positive
        onIDCardPositiveUpdate(Uri.parse(posUrl))

        // init negative
        onIDCardNegativeUpdate(Uri.parse(negUrl))
    }

    // Items are only appended, so the initial OSS certs and every later pick accumulate in the
    // adapter's list.
    private fun onAssetImageUpdate(list: List<ImageModel>) {
        adapter.items.addAll(list)
        adapter.notifyDataSetChanged()

        updateSubmitBtnStatus()
    }

    private fun onIDCardPositiveUpdate(uri: Uri) {
        // The picture view is made visible before loading so Glide has a shown target. A failed
        // load switches the side back to the add frame, so a broken OSS URL disables submit.
        updateIDCardPositiveStatus(1)

        Glide.with(this)
            .load(uri)
            .apply(RequestOptions.overrideOf(600, 600))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    updateIDCardPositiveStatus(0)
                    // Returning false lets Glide go on and update the target as usual.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    updateIDCardPositiveStatus(1)
                    isIDCardModified = true
                    return false
                }
            }).into(civ_card_positive.image)
        // Kept for the preview click, which opens the uri last set rather than the loaded
        // drawable.
        curPositiveUri = uri
    }

    private fun onIDCardNegativeUpdate(uri: Uri) {
        // Mirrors onIDCardPositiveUpdate for the back side: shown first, reverted to the add frame
        // on failure.
        updateIDCardNegativeStatus(1)

        Glide.with(this)
            .load(uri)
            .apply(RequestOptions.overrideOf(600, 600))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    updateIDCardNegativeStatus(0)
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    updateIDCardNegativeStatus(1)
                    isIDCardModified = true
                    return false
                }
            }).into(civ_card_negative.image)
        curNegativeUri = uri
    }

    private fun uploadImages() {
        val certBytes: MutableList<ByteArray> = mutableListOf()
        // Items with a negative id are the newly picked ones; any unreadable file aborts the whole
        // submission before any request is made.
        for (asset in adapter.items) {
            // only new image should be uploaded,
            // old image is already in Alibaba Cloud OSS, there is no need to resend
            if (asset.id < 0) {
                val bytes = FileUtils.readFileBytes(this, asset.uri)
                if (bytes != null) {
                    // Logs whole kilobytes by integer division, for example 150000 bytes logs 146.
                    Logger.d("image size -> ${bytes.size / 1024}")
                    certBytes.add(bytes)
                } else {
                    ToastHelper.show("获取文件二进制数据失败")
                    return
                }
            }
        }

        // The ID card bytes are re-encoded as JPEG from the drawable on screen, which Glide loaded
        // at an override of 600x600, not from the picked file. They are uploaded only when
        // isIDCardUpdated: the user picked a side.
        val posImageBytes = ImageCompressor.compress(civ_card_positive.image.drawable, Bitmap.CompressFormat.JPEG)
        // Both sides are always compressed, even when isIDCardUpdated is false. A missing drawable
        // stops the submit with a toast.
        if (posImageBytes == null) {
            ToastHelper.show("获取文件二进制数据失败")
            return
        }
        val negImageBytes = ImageCompressor.compress(civ_card_negative.image.drawable, Bitmap.CompressFormat.JPEG)
        if (negImageBytes == null) {
            ToastHelper.show("获取文件二进制数据失败")
            return
        }

        // The loading dialog is tied to the request through compose, and success closes the page.
        ApiRepository.submitAssetProof(
            this,
            uploadAction,
            getOrderId(),
            certBytes,
            delCertIds,
            posImageBytes,
            negImageBytes,
            isIDCardUpdated
        )
            .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(this)))
            .subscribe({
                ToastHelper.show("提交成功")
                finish()
            }, {
                when {
                    // handleError returns true when it has already reported the error; otherwise
                    // the raw message is shown.
                    ErrorHandler.handleError(it, this) -> {
                        // already handled by ErrorHandler
                    }
                    else -> ToastHelper.show(it.message.toString())
                }
            })
    }

    // Shows either the add frame or the picture of the front side of the ID card
    @SuppressLint("SwitchIntDef")
    private fun updateIDCardPositiveStatus(status: Int) {
        idCardPositiveStatus = status
        when(status) {
            0 -> {
                fl_add_card_positive.visibility = View.VISIBLE
                civ_card_positive.visibility = View.GONE
            }
            1 -> {
                fl_add_card_positive.visibility = View.GONE
                civ_card_positive.visibility = View.VISIBLE
            }
            else -> {
                // Any status other than 0 or 1 fails fast instead of leaving both views in an
                // unknown state.
                throw IllegalArgumentException("unknown unknown id card status -> $status")
            }
        }
        // Each status change re-evaluates the submit button, because both sides must show pictures
        // before it can be enabled.
        updateSubmitBtnStatus()
    }

    // Shows either the add frame or the picture of the back side of the ID card
    @SuppressLint("SwitchIntDef")
    private fun updateIDCardNegativeStatus(status: Int) {
        idCardNegativeStatus = status
        when(status) {
            0 -> {
                fl_add_card_negative.visibility = View.VISIBLE
                civ_card_negative.visibility = View.GONE
            }
            1 -> {
                fl_add_card_negative.visibility = View.GONE
                civ_card_negative.visibility = View.VISIBLE
            }
            else -> {
                throw IllegalArgumentException("unknown unknown id card status -> $status")
            }
        }
        updateSubmitBtnStatus()
    }

    /**
     * 判断条件，两个独立的ImageModel：
     * 两张证件照框必须不为空
     * A) If Action = 300, 资产确认凭证图片任何一个追加，那么立即可以提交
     * B) If Action = 301, check if the followings are true:
     * >  1) 如果新增的凭证图片大于0张 && 身份证有修改，此时提交按钮可以点击，追加判断是证件照正反面都不为空，资产凭证数组不为空
     * >  2）如果新增的凭证图片大于0张 && 身份证没有修改，此时提交按钮可以点击，追加判断是证件照正反面都不为空，资产凭证数组不为空
     * >  3）如果新增的凭证图片等于0张 && 身份证有修改，此时提交按钮可以点击，追加判断是证件照正反面都不为空，资产凭证数组不为空
     */
    private fun updateSubmitBtnStatus() {
        when (uploadAction) {
            300 -> {
                // In a first submission, at least one cert plus both sides enables submit. For
                // example, two picked certs with only the front side picked leaves it disabled.
                btn_submit.isEnabled = adapter.items.isNotEmpty() && idCardPositiveStatus == 1 && idCardNegativeStatus == 1
            }
            301 -> {
                // Both actions also need at least one cert and both sides shown. For example, with
                // two existing certs and both sides loaded from OSS, nothing has changed, so
                // submit stays disabled. Clearing one cert puts its id into delCertIds and makes
                // hasDeletedAsset true, which enables it if a cert remains.
                val hasNewAsset = adapter.items.any { it.id == ImageModel.NEW } // 只要有新增资产照片，就可以提交信息
                val idCardChanged = isIDCardUpdated // 只要身份证照片有修改，就可以提交信息
                val hasDeletedAsset = delCertIds.size > 0 // 只要删除资产照片就可以提交信息
                btn_submit.isEnabled = adapter.items.isNotEmpty()
                    && idCardPositiveStatus == 1
                    && idCardNegativeStatus == 1
                    && (hasNewAsset || hasDeletedAsset || idCardChanged)
            }
            else -> {
                throw IllegalArgumentException("unknown upload action -> $uploadAction")
            }
        }
    }

    // A data extra of another type makes the cast throw a ClassCastException rather than return
    // null.
    private fun getData(): OrderProcessModel.CertsAndIDCardModel? {
        val data = intent.getSerializableExtra("asset_proof_data")
        return if (data != null) {
            data as OrderProcessModel.CertsAndIDCardModel
        } else {
            null
        }
    }

    private fun getOrderId(): Long {
        // A missing extra falls back to -1, so it and any negative id throw. This is only read at
        // submit time.
        val orderId = intent.getLongExtra("order_id", -1)
        if (orderId < 0) {
            throw IllegalArgumentException("cannot get order id")
        }
        return orderId
    }

    private fun toClearAssetImage(id: Long) {
        // Deletions are recorded only in edit mode and only for certs that came from the server. A
        // freshly picked item has nothing on the server to delete.
        if (uploadAction == 301) {
            if (id != ImageModel.NEW) {
                delCertIds.add(id)
            }
        }
        updateSubmitBtnStatus()
    }

    override fun onDestroy() {
        // Disposes the pending STS fetch so its callback does not touch views after the page is
        // destroyed.
        disposables.clear()
        super.onDestroy()
    }
}
