/*
 * Drives the purchase, addition and redemption order screens through Robolectric and checks which
 * process nodes they show and what each child screen submits. process builds an order up to a
 * numbered state by calling ApiRepository and StubServer in the order the flow needs, then opens
 * the process screen the way the app routes to it. The fields id and n are shared by the helpers
 * within one test: id is the current order and n names and colours picture files. Tests then tap
 * views, pick pictures through the picture dialog and type into input dialogs. After every server
 * change they call back(c) before reading the screen again.
 */
package cn.valvatro.cdam.feature.purchase

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.feature.mine.order.MyOrderActivity
import cn.valvatro.cdam.feature.mine.order.OrderDetailActivity
import cn.valvatro.cdam.feature.mine.position.MyPositionActivity
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.web.DisplayWebActivity
import cn.valvatro.cdam.stub.StubServer
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.view.ClearableImageView
import com.qingmei2.rximagepicker.core.RxImagePicker
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

class PurchaseProcessTest : AppTest() {

    /**
     * Counts picture files so each call of picture() writes a new file, and its value also colours
     * the first pixel, so two pictures in one test never have equal bytes.
     */
    private var n = 0
    /**
     * Order id set by process(); steps(), StubServer approvals and the direct repository calls in
     * tests all use it, so process must run first, and a later process call replaces it.
     */
    private var id = 0L

    /** A small picture file, as the picker hands one over. */
    private fun picture(): Uri = Uri.fromFile(File(app.cacheDir, "p${n++}.png").also {
        // The colour uses n after the increment, e.g. the first file p0.png gets colour 999 and
        // the next p1.png 1998, which the byte and hash comparisons in the tests rely on.
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, n * 999) }, "png", it)
    })

    /**
     * With no argument it writes a new picture; passing an existing Uri rereads that file so a
     * test can compare it with what was uploaded. It needs a file Uri, since path is forced
     * non-null.
     */
    private fun bytes(u: Uri = picture()) = File(u.path!!).readBytes()

    /** An order of fund 1 got as the fund detail screen gets it (purchase: a new C3 investor), its steps before
     *  [state] done through the app's repository and the back office, and its process opened as the app routes it. */
    private fun process(state: Int, type: String = "purchase"): ActivityController<out Activity> {
        // Only a purchase logs in and sets real name and risk answers; the addition and redemption
        // tests call process(11) first so that a completed purchase already exists.
        val buy = type == "purchase"
        if (buy) {
            logIn()
            await(ApiRepository.submitRealName("张三", "110101199001011234"))
            await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "C", "q2" to "C")))
        }
        // The order comes from the same pre-creation call for fund 1 and this type, and its
        // orderId drives every later step.
        id = await(ApiRepository.fetchOrderCreationPre(1, type)).data!!.orderId
        // Each step runs only when state is above its number, so process(n) leaves step n as the
        // open one: 3 asset proof, 4 statement, 5 amount, 6 bank card, 7 back-office approvals, 8
        // voucher, 9 return visit, 10 manager confirmation.
        if (buy && state > 3) await(ApiRepository.submitAssetProof(app, 300, id, listOf(bytes()), emptyList(), bytes(), bytes(), true).toFlowable())
        if (buy && state > 4) await(ApiRepository.submitStatement(id))
        // The amount step runs for all three types with the same action 300 and amount string.
        if (state > 5) await(ApiRepository.submitOrderAction(300, type, 1, id, "1000000"))
        // The bank card is bound with action 300; the edit screen opened later gets 301 (see
        // bankCardPickerMaskAndPrefill).
        if (state > 6) await(ApiRepository.submitBankCard(300, id, "招商银行", "6225880012345678", "北京分行"))
        // Back-office steps come after the app-side ones because approvals act on items already
        // submitted.
        steps(state, type)
        // Any type other than "purchase" or "addition" is treated as a redemption, both here and
        // when picking the screen below.
        when (type) {
            "purchase" -> RouteHelper.toPurchaseProcess(id)
            "addition" -> RouteHelper.toPurchaseAddProcess(id)
            else -> RouteHelper.toPurchaseRedeptionProcess(id)
        }
        settle()
        val screen = if (buy) FundPurchaseActivity::class.java else if (type == "addition") FundPurchaseAddActivity::class.java else FundRedemptionActivity::class.java
        // The screen is launched from the intent the route started, so it gets the order id
        // exactly as the app passes it.
        return launch(screen, nextStarted(screen))
    }

    /** The back-office steps and the transfer voucher before [state]. */
    private fun steps(state: Int, type: String) {
        // The certs approval is added only for purchases; listOfNotNull drops it otherwise, since
        // addition and redemption have no asset proof node.
        if (state > 7) listOfNotNull("certs".takeIf { type == "purchase" }, "amount", "bankCard").forEach { StubServer.approve(id, it, true) }
        // Redemptions skip the voucher and the return visit, but the manager confirmation at state
        // above 10 applies to every type.
        if (state > 8 && type != "redemption") {
            await(ApiRepository.uploadTransferCertificate(app, 300, id, listOf(bytes()), mutableListOf()).toFlowable())
            StubServer.approve(id, "voucher", true)
            if (state > 9) StubServer.returnVisit(id)
        }
        if (state > 10) StubServer.confirmOrder(id)
    }

    /** Taps a view the user sees and may tap. */
    private fun tap(v: View) {
        // Checking shown and enabled first makes a test fail on a view the user could not tap,
        // because performClick would fire anyway.
        assertTrue("${v.id} shown", v.isShown)
        assertTrue("${v.id} enabled", v.isEnabled)
        v.performClick()
        settle()
    }

    /**
     * Taps v, then returns the activity of the given type that the tap opened.
     */
    private fun <T : Activity> child(v: View, type: Class<T>): T {
        tap(v)
        return open(type).get()
    }

    /** Back on the screen: it reloads. */
    private fun back(c: ActivityController<*>) {
        // Tests only read the process screen after this, so server changes made in between show up
        // only once the screen is resumed.
        c.pause().resume()
        settle()
    }

    private fun Activity.v(id: Int) = findViewById<View>(id)
    private fun Activity.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Picks pictures through the picture dialog: 0 camera, 1 gallery. */
    private fun pick(v: View, which: Int, vararg pics: Uri) {
        // Permissions are granted before the tap so the picker is not stopped by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Clearing first keeps pictures queued by an earlier pick from being returned; this pick
        // returns exactly pics.
        RxImagePicker.pendingResults.run { clear(); addAll(pics) }
        tap(v)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        settle()
    }

    /**
     * The item is scrolled into view and settled first because findViewHolderForAdapterPosition
     * returns null for a position that has no bound holder.
     */
    private fun cell(a: Activity, i: Int) = a.findViewById<RecyclerView>(R.id.rv_items).run {
        scrollToPosition(i)
        settle()
        findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * Works only on a cell that holds a picture, since the cell must be a ClearableImageView.
     */
    private fun clear(a: Activity, i: Int) = tap((cell(a, i) as ClearableImageView).clear)
    /**
     * The adapter's data list holds the Uris the screen shows, in display order.
     */
    private fun images(a: Activity, id: Int) = (a.findViewById<RecyclerView>(id).adapter as ImageDisplayAdapter).data
    /**
     * Opening the Uri as a URL reads file Uris and the Uris the server returns alike.
     */
    private fun read(u: Uri) = URL(u.toString()).readBytes()

    /** Types into the open input dialog and confirms. */
    private fun input(text: String): Dialog = ShadowDialog.getLatestDialog().apply {
        findViewById<EditText>(R.id.et_dialog_input).setText(text)
        tap(findViewById(R.id.btn_dialog_confirm))
    }

    @Test
    fun purchaseProcessShowsNodesByOrderStateAndApprovals() {
        // State 3: the risk node is done (selected), asset proof is current (activated) and the
        // statement node is neither.
        val c = process(3)
        val a = c.get()
        assertEquals("稳健增利1号私募证券投资基金", a.t(R.id.tv_order_content))
        // Name and ID number are shown masked, not as submitted.
        assertEquals("*三/11010***********34", a.t(R.id.tv_real_name_content))
        assertEquals("平衡型", a.t(R.id.tv_risk_assessment_content))
        assertTrue(a.v(R.id.iv_risk_assessment_status).isSelected && a.v(R.id.iv_asset_proof_status).isActivated)
        assertFalse(a.v(R.id.iv_investor_statement_status).isActivated || a.v(R.id.iv_investor_statement_status).isSelected)

        val proof = bytes()
        // Submitting through the repository and resuming moves asset proof to done and the
        // statement to current.
        await(ApiRepository.submitAssetProof(app, 300, id, listOf(proof), emptyList(), bytes(), bytes(), true).toFlowable())
        back(c)
        assertTrue(a.v(R.id.iv_asset_proof_status).isSelected && a.v(R.id.iv_investor_statement_status).isActivated)
        // Three images: the proof picture first, then the two ID card sides.
        assertEquals(3, images(a, R.id.rv_asset_proof_items).size)
        assertArrayEquals(proof, read(images(a, R.id.rv_asset_proof_items)[0]))
        assertTrue(a.v(R.id.tv_to_asset_proof_detail_modify).isShown)
        // A rejection with a reason makes that reason appear in the asset proof error prompt after
        // the reload.
        StubServer.approve(id, "certs", false, "资产证明已过期")
        back(c)
        assertEquals("资产证明已过期", a.t(R.id.tv_asset_proof_content_error_prompt))
    }

    @Test
    fun assetProofUploadsPicturesAndIdCardSides() {
        val c = process(3)
        val proof = child(c.get().v(R.id.cons_to_asset_proof_detail), AssetProofActivity::class.java)
        val submit = proof.v(R.id.btn_submit)
        // Submit stays disabled until there is at least one proof picture and both card sides.
        assertFalse(submit.isEnabled)
        pick(cell(proof, 0), 1, picture(), picture())
        pick(proof.v(R.id.fl_add_card_positive), 0, picture())
        // Two proof pictures and the front side are not enough; the back side is still missing.
        assertFalse(submit.isEnabled)
        pick(proof.v(R.id.fl_add_card_negative), 1, picture())
        tap(submit)
        assertTrue(proof.isFinishing)
        back(c)
        // Four images: the two proof pictures plus the two card sides.
        assertEquals(4, images(c.get(), R.id.rv_asset_proof_items).size)
    }

    @Test
    fun assetProofEditNeedsAChangeAndTakesAtMostTenPictures() {
        val c = process(4)
        // Hashes of the card sides, which follow the first image, to prove the edit leaves them
        // unchanged.
        val cards = images(c.get(), R.id.rv_asset_proof_items).drop(1).map { read(it).contentHashCode() }
        val edit = child(c.get().v(R.id.tv_to_asset_proof_detail_modify).parent as View, AssetProofActivity::class.java)
        val submit = edit.v(R.id.btn_submit)
        // The edit screen opens with both card sides already filled, and submit stays off until
        // something changes.
        assertTrue(edit.v(R.id.civ_card_positive).isShown && edit.v(R.id.civ_card_negative).isShown)
        assertFalse(submit.isEnabled)
        // Cell 1 is the add cell after the one stored picture; picking ten more gives 11, but the
        // list holds only 10, with no add cell left.
        pick(cell(edit, 1), 1, *Array(10) { picture() })
        assertEquals(10, edit.findViewById<RecyclerView>(R.id.rv_items).adapter!!.itemCount)
        assertTrue(submit.isEnabled)
        (9 downTo 1).forEach { clear(edit, it) }
        assertFalse(submit.isEnabled)
        val added = picture()
        pick(cell(edit, 1), 0, added)
        // Adding a new picture and then clearing the stored one counts as a change.
        clear(edit, 0)
        assertTrue(submit.isEnabled)
        tap(submit)
        back(c)
        // Three images: the added picture and the two unchanged card sides.
        assertEquals(3, images(c.get(), R.id.rv_asset_proof_items).size)
        assertArrayEquals(bytes(added), read(images(c.get(), R.id.rv_asset_proof_items)[0]))
        assertEquals(cards, images(c.get(), R.id.rv_asset_proof_items).drop(1).map { read(it).contentHashCode() })
    }

    @Test
    fun processAndVoucherScreensLeftMidRequestDropTheirAnswers() {
        val c = process(8)
        await(ApiRepository.uploadTransferCertificate(app, 300, id, listOf(bytes()), mutableListOf()).toFlowable())
        // A rejected voucher makes the transfer node tappable again, which the tap below needs.
        StubServer.approve(id, "voucher", false, "金额不符")
        RouteHelper.toPurchaseProcess(id)
        // The process screen is started again and handed to leaveBeforeAnswer, with a lambda that
        // reads all its texts; the voucher screen below gets the same with its item count.
        leaveBeforeAnswer(FundPurchaseActivity::class.java, nextStarted(FundPurchaseActivity::class.java)) { texts(it.window.decorView) }
        back(c)
        tap(c.get().v(R.id.cons_to_transfer_detail))
        leaveBeforeAnswer(TransferCertificateActivity::class.java, nextStarted(TransferCertificateActivity::class.java)) {
            it.findViewById<RecyclerView>(R.id.rv_items).adapter!!.itemCount
        }
    }

    @Test
    fun investorStatementShowsFundDocumentsAndRecordsTheStatement() {
        val c = process(4)
        val st = child(c.get().v(R.id.fl_to_investor_statement_detail), InvestorStatementActivity::class.java)
        val web = shadowOf(st.findViewById<WebView>(R.id.wv_web))
        // The loaded URL is decoded so the fund document titles can be found in it.
        val page = Uri.decode(web.lastLoadedUrl)
        assertTrue(page, "《稳健增利1号基金合同》" in page && "《稳健增利1号风险揭示书》" in page)
        val js = web.getJavascriptInterface("AndroidJSPlugin") as InvestorStatementFragment.WebJSInterface
        // The page's risk disclosure call starts DisplayWebActivity with the document's title and
        // URL.
        js.ziguanInvestorStatementRiskDisclosureBook("")
        settle()
        val doc = nextStarted(DisplayWebActivity::class.java)
        assertEquals("稳健增利1号风险揭示书", doc.getStringExtra("page_title"))
        // The linked document starts with the "%PDF" signature, so it is a PDF file.
        assertEquals("%PDF", String(read(Uri.parse(doc.getStringExtra("web_url"))), 0, 4))
        // The statement submit goes through fromPage; afterwards the statement screen finishes and
        // the amount node becomes current.
        fromPage { js.ziguanInvestorStatementSubmit("") }
        settle()
        assertTrue(st.isFinishing)
        back(c)
        assertTrue(c.get().v(R.id.iv_fill_amount_status).isActivated)
    }

    @Test
    fun fillAmountSubmitsTheAmountWithTheServersFee() {
        val a = process(5).get()
        tap(a.v(R.id.cons_to_fill_amount_detail))
        assertEquals("最低购买金额1,000,000元", ShadowDialog.getLatestDialog().t(R.id.tv_dialog_content_prompt))
        // A trailing dot is accepted: "1000000." is read as the minimum amount and closes the
        // dialog.
        assertFalse(input("1000000.").isShowing)
        assertEquals("您的购买金额：1,000,000元", a.t(R.id.tv_fill_amount_content))
        // Fee and transfer total come from the server and are shown with separators; total =
        // 1,000,000 + 8,000.00 = 1,008,000.00.
        assertEquals("手续费8,000.00元，需转账1,008,000.00元", a.t(R.id.tv_fill_amount_content_secondary))
        assertTrue(a.v(R.id.iv_choose_bank_status).isActivated)
    }

    @Test
    fun amountDialogRules() {
        tap(process(5).get().v(R.id.cons_to_fill_amount_detail))
        val low = "金额低于最低购买金额"
        // Each bad entry keeps the dialog open and toasts its error; "999999.99" is one cent below
        // the minimum, and ".5" and "." are read as too low rather than invalid.
        listOf("abc" to "请输入有效的数字", ".5" to low, "." to low, "999999.99" to low).forEach { (text, error) ->
            assertTrue(input(text).isShowing)
            assertEquals(text, error, toast())
        }
    }

    @Test
    fun bankCardPickerMaskAndPrefill() {
        val c = process(6)
        val bind = child(c.get().v(R.id.cons_to_choose_bank_detail), BankCardBindingActivity::class.java)
        fun type(id: Int, text: String) = bind.findViewById<EditText>(id).setText(text)
        tap(bind.v(R.id.tv_binding_bank))
        val picker = ShadowDialog.getLatestDialog()
        // Picker value 5 selects the bank whose short code the field then shows.
        picker.findViewById<NumberPicker>(R.id.picker_bank).value = 5
        tap(picker.findViewById(R.id.tv_dialog_select))
        assertEquals("CMB", bind.t(R.id.tv_binding_bank))
        type(R.id.met_card_bank, "招商银行股份有限公司北京分行营业部东城区支行")
        // A bank name longer than 20 characters is cut to 20 and a toast says so.
        assertEquals("输入长度不能超过20位", toast())
        assertEquals(20, bind.t(R.id.met_card_bank).length)
        type(R.id.met_card_bank, "招商银行")
        type(R.id.met_card_number, "6225880012345678")
        // The card number is grouped in fours as it is typed.
        assertEquals("6225 8800 1234 5678", bind.t(R.id.met_card_number))
        type(R.id.met_card_branch_bank, "  ")
        // A branch made only of spaces counts as empty, so submit stays disabled.
        assertFalse(bind.v(R.id.btn_submit).isEnabled)
        type(R.id.met_card_branch_bank, "北京分行")
        tap(bind.v(R.id.btn_submit))
        assertEquals("银行卡绑定成功", toast())
        back(c)
        // The process node shows bank, branch and grouped card number joined by slashes.
        assertEquals("招商银行/北京分行/6225 8800 1234 5678", c.get().t(R.id.tv_choose_bank_content))

        val edit = child(c.get().v(R.id.tv_to_choose_bank_modify).parent as View, BankCardBindingActivity::class.java)
        // The edit screen is opened with purchase_action 301 and all three fields prefilled from
        // the bound card.
        assertEquals(301, edit.intent.getIntExtra("purchase_action", 0))
        assertEquals(listOf("招商银行", "6225 8800 1234 5678", "北京分行"),
                listOf(R.id.met_card_bank, R.id.met_card_number, R.id.met_card_branch_bank).map { edit.t(it) })
    }

    @Test
    fun transferCertificateShowsAccountAndUploadsVouchers() {
        val c = process(8)
        val a = c.get()
        val tc = child(a.v(R.id.cons_to_transfer_detail), TransferCertificateActivity::class.java)
        // The total is amount plus fee from the amount step, 1,008,000.00.
        assertEquals("转账总额1,008,000.00元", tc.t(R.id.tv_purchase_transfer_total_amount))
        assertEquals("购买金额1,000,000元，手续费8,000.00元", tc.t(R.id.tv_purchase_transfer_amount_prompt))
        assertEquals("1109 0000 7919", tc.t(R.id.tv_transfer_account_number))
        assertFalse(tc.v(R.id.btn_submit).isEnabled)
        pick(cell(tc, 0), 1, picture())
        tap(tc.v(R.id.btn_submit))
        back(c)
        assertEquals("转账凭证审核中，咨询电话：000-00000000", a.t(R.id.tv_transfer_certificate_content_prompt))
        // While the voucher is under review the transfer node cannot be opened.
        assertFalse(a.v(R.id.cons_to_transfer_detail).isEnabled)

        StubServer.approve(id, "voucher", false, "金额不符")
        back(c)
        assertEquals("金额不符，请联系010-00000000", a.t(R.id.tv_transfer_certificate_content_prompt))
        val again = child(a.v(R.id.cons_to_transfer_detail), TransferCertificateActivity::class.java)
        // Reopened after a rejection, the screen already holds the earlier voucher, so submit is
        // off until it changes; clearing it alone leaves nothing to submit.
        assertFalse(again.v(R.id.btn_submit).isEnabled)
        clear(again, 0)
        assertFalse(again.v(R.id.btn_submit).isEnabled)
        val replaced = picture()
        pick(cell(again, 0), 0, replaced)
        tap(again.v(R.id.btn_submit))
        back(c)
        // Only the replacement voucher remains on the process screen.
        assertArrayEquals(bytes(replaced), read(images(a, R.id.rv_transfer_certificate_items).single()))
    }

    @Test
    fun additionProcessHasItsOwnSteps() {
        // A full purchase comes first; the addition order is then built up to its amount step.
        process(11)
        val c = process(5, "addition")
        val a = c.get()
        // An addition has no asset proof or statement node, and its amount step is current at
        // once.
        assertFalse(a.v(R.id.tv_asset_proof_title).isShown || a.v(R.id.tv_investor_statement_title).isShown)
        assertTrue(a.v(R.id.iv_fill_amount_status).isActivated)
        tap(a.v(R.id.cons_to_fill_amount_detail))
        assertEquals("最低追加金额100,000元", ShadowDialog.getLatestDialog().t(R.id.tv_dialog_content_prompt))
        // The addition minimum is 100,000, so 99999 is rejected.
        assertTrue(input("99999").isShowing)
        assertEquals("金额低于最低追加金额", toast())
        assertFalse(input("200000").isShowing)
        // Fee and total for 200,000 come from the server: 200,000 + 2,000.00 = 202,000.00.
        assertEquals("手续费2,000.00元，需转账202,000.00元", a.t(R.id.tv_fill_amount_content_secondary))
        child(a.v(R.id.cons_to_choose_bank_detail), BankCardBindingActivity::class.java)
        await(ApiRepository.submitBankCard(300, id, "招商银行", "6225880012345678", "北京分行"))
        // Runs the amount and bank card approvals and the voucher upload and approval, which makes
        // the return visit current.
        steps(9, "addition")
        back(c)
        assertEquals("回访电话：000-00000000，请保持电话畅通", a.t(R.id.tv_return_visit_content))
    }

    @Test
    fun redemptionProcessFillsAShareThenWaitsForTheManager() {
        process(11)
        val c = process(5, "redemption")
        val a = c.get()
        // A redemption has no transfer voucher or return visit node.
        assertFalse(a.v(R.id.tv_transfer_certificate_title).isShown || a.v(R.id.tv_return_visit_title).isShown)
        tap(a.v(R.id.cons_to_fill_amount_detail))
        // Redemption input is a share count and keeps its decimals, so 100.5 is shown as 100.5
        // shares.
        assertFalse(input("100.5").isShowing)
        assertEquals("您的赎回份额：100.5份", a.t(R.id.tv_fill_amount_content))
        await(ApiRepository.submitBankCard(300, id, "招商银行", "6225880012345678", "北京分行"))
        back(c)
        // Once the bank card is bound the contract node is current and the amount entry is hidden.
        assertTrue(a.v(R.id.iv_sign_contract_status).isActivated)
        assertFalse(a.v(R.id.fl_to_fill_amount_detail).isShown)
        // Runs the amount and bank card approvals and the manager confirmation, skipping the
        // voucher.
        steps(11, "redemption")
        back(c)
        assertEquals("管理人已确认", a.t(R.id.tv_manager_confirmation_content))
    }

    @Test
    fun redemptionShareRules() {
        process(11)
        val a = process(5, "redemption").get()
        tap(a.v(R.id.cons_to_fill_amount_detail))
        val d = ShadowDialog.getLatestDialog()
        // The maximum share is taken from the dialog text by keeping only digits and dots, and the
        // prompt shows it comma-formatted.
        val max = d.t(R.id.tv_dialog_content_min).filter { it.isDigit() || it == '.' }
        assertEquals("持有份额${NumberUtils.parseToCommaFormat(max)}份", d.t(R.id.tv_dialog_content_prompt_redemption))
        // One cent above the maximum, e.g. a maximum of 1000 gives 1000.01.
        val over = (max.toBigDecimal() + "0.01".toBigDecimal()).toString()
        // Empty, a leading dot, three decimals, zero and over the maximum are each rejected with
        // their own toast; the exact maximum is accepted.
        listOf("" to "请输入赎回份额", ".5" to "份额有误，请重试", "1.234" to "份额有误，请重试", "0.00" to "请输入有效的份额",
                over to "超出最大可赎回份额").forEach { (text, error) ->
            assertTrue(input(text).isShowing)
            assertEquals(text, error, toast())
        }
        assertFalse(input(max).isShowing)
    }

    @Test
    fun backOfficeStepsShowInTheProcessAndTurnTheOrderIntoAPosition() {
        // State 9: the voucher is approved and the return visit is current.
        val c = process(9)
        val a = c.get()
        assertEquals("转账凭证审核通过", a.t(R.id.tv_transfer_certificate_content_prompt))
        assertTrue(a.v(R.id.iv_return_visit_status).isActivated)
        StubServer.returnVisit(id)
        back(c)
        assertEquals("回访已完成", a.t(R.id.tv_return_visit_content))
        assertEquals("等待管理人确认", a.t(R.id.tv_manager_confirmation_content))
        // After the manager confirms, the final node is selected, marking it done.
        StubServer.confirmOrder(id)
        back(c)
        assertEquals("管理人已确认", a.t(R.id.tv_manager_confirmation_content))
        assertTrue(a.v(R.id.iv_manager_confirmation_status).isSelected)

        val orders = launch(MyOrderActivity::class.java).get().findViewById<RecyclerView>(R.id.rcv_orders)
        // The confirmed order is first in the order list, and tapping it opens its detail.
        tap(orders.findViewHolderForAdapterPosition(0)!!.itemView)
        nextStarted(OrderDetailActivity::class.java)
        val positions = launch(MyPositionActivity::class.java).get().findViewById<RecyclerView>(R.id.rcv_positions)
        // The confirmed order now appears as the first position, named after its fund.
        assertEquals("稳健增利1号私募证券投资基金", texts(positions.getChildAt(0))[0])
    }
}
