/*
 * Covers investor certification: real name, risk assessment, tax statement and info collection.
 * Each step is shown by the certification or modification activity according to the cert_status
 * extra, or, when the extra is absent, by the status fetched from the server. The steps after real
 * name are web pages. Tests call their JavaScript bridges from another thread through fromPage,
 * then settle and check both the screen and the server state. The private submit helpers build the
 * earlier steps and must run in order: real name, risk, tax, info.
 */
package cn.valvatro.cdam.feature.certification

import android.content.Intent
import android.net.Uri
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.TaxStatementModel
import cn.valvatro.cdam.feature.mine.setting.MySettingActivity
import cn.valvatro.cdam.helper.CertRiskHelper
import cn.valvatro.cdam.helper.FundHelper
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.enums.InvestorCertStatus.*
import cn.valvatro.cdam.helper.web.BaseWebFragment
import cn.valvatro.cdam.util.FragmentNavigator
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CertificationTest : AppTest() {

    /**
     * Returns the fragment shown in the activity, as FragmentNavigator tracks it.
     */
    private fun fragment(a: AppCompatActivity) = FragmentNavigator.currentFragment(a.supportFragmentManager)
    /**
     * Returns the shadow of the web step's WebView, which exposes its loaded URL, history and
     * registered bridges.
     */
    private fun web(a: AppCompatActivity) = shadowOf((fragment(a) as BaseWebFragment).wvWeb)
    /**
     * Bridges are looked up by their registered name; the risk page uses AndroidJSPlugin1. The
     * cast to T is unchecked.
     */
    private fun <T> bridge(a: AppCompatActivity, name: String = "AndroidJSPlugin") = web(a).getJavascriptInterface(name) as T
    /**
     * With status null no extra is put, so the activity fetches the status itself.
     */
    private fun <T : AppCompatActivity> open(type: Class<T>, status: String?) = launch(type,
            Intent(app, type).apply { status?.let { putExtra("cert_status", it) } }).get()
    private fun cert(status: String? = null) = open(InvestorCertificationActivity::class.java, status)
    private fun mod(status: String?) = open(InvestorCertModificationActivity::class.java, status)
    /**
     * Reads the current certification status value from the server.
     */
    private fun status() = await(ApiRepository.getInvestorCertStatus()).data!!.result
    /** The JSON of the itemData a page URL carries. */
    private fun itemData(url: String?) = Gson().fromJson(Uri.decode(url!!.substringAfter("itemData=")), Map::class.java)

    private fun realName() = await(ApiRepository.submitRealName(NAME, ID))
    private fun risk() = await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "C", "q2" to "D")))
    private fun tax() = await(ApiRepository.submitTaxStatement(TaxStatementModel("1")))
    private fun info() = await(ApiRepository.submitInfoCollection(mapOf("job" to "教师", "email" to "a@b.cn")))

    @Test
    fun promptOpensCertificationAndEachStatusOpensItsStep() {
        logIn()
        val host = launch(MySettingActivity::class.java).get()
        // For a logged-in user with no certification, the check shows the prompt dialog.
        CertRiskHelper(host).check()
        settle()
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(host.getString(R.string.helpers_cert_prompt) in texts(prompt.window!!.decorView))
        prompt.findViewById<View>(R.id.btn_dialog_right).performClick()
        settle()
        // The prompt's right button starts certification without a status extra, and the first
        // step is real name.
        val first = open(InvestorCertificationActivity::class.java).get()
        assertTrue(fragment(first) is RealNameFragment)
        assertEquals(host.getString(R.string.cert_real_name), first.title)

        realName()
        // Each call below launches a fresh activity with a forced status. Expired or bound ID
        // leads to risk, risk done leads to tax, tax done leads to info, and extra info done
        // finishes at once.
        assertTrue(fragment(cert()) is RiskAssessmentWrapFragment) // fetched: BIND_ID_CARD
        assertTrue(fragment(cert(RISK_ASSESSMENT_EXPIRED.value)) is RiskAssessmentWrapFragment)
        assertTrue(fragment(cert(HAS_RISK_ASSESSMENT.value)) is TaxStatementFragment)
        assertTrue(fragment(cert(HAS_TAX_STATEMENT.value)) is InfoCollectionFragment)
        assertTrue(cert(HAS_EXTRA_INFO.value).isFinishing)
        // An unknown status makes creation throw. The IllegalArgumentException may be wrapped, so
        // the whole cause chain is searched.
        val refused = runCatching { cert("CERTIFIED") }.exceptionOrNull()
        assertTrue(generateSequence(refused) { it.cause }.any { it is IllegalArgumentException })

        // For a fund above the investor's risk level, "re-assess" leads back to the risk step.
        await(ApiRepository.submitRiskEvaluation(mapOf("q1" to "A")))
        // After the lower answer, fund 3 is opened through FundHelper, and the dialog's right
        // button starts certification again.
        FundHelper(host).toFundDetail(3)
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_right).performClick()
        val again = open(InvestorCertificationActivity::class.java).get()
        assertTrue(fragment(again) is RiskAssessmentWrapFragment)
    }

    @Test
    fun realNameIsSubmittedAndLeadsToRiskAssessment() {
        logIn()
        val a = cert(PROMISED.value)
        val submit = a.findViewById<View>(R.id.btn_real_name_submit)
        a.findViewById<EditText>(R.id.et_real_name).setText(NAME)
        // Seventeen digits, one fewer than ID, is refused with a toast and the screen stays on
        // real name.
        a.findViewById<EditText>(R.id.et_id_card).setText("11010119900307123")
        submit.performClick()
        settle()
        assertEquals(a.getString(R.string.real_name_invalid), ShadowToast.getTextOfLatestToast())

        a.findViewById<EditText>(R.id.et_id_card).setText(ID)
        submit.performClick()
        // A valid ID submits and moves on to risk assessment, and the server status becomes
        // BIND_ID_CARD.
        settle()
        assertTrue(fragment(a) is RiskAssessmentWrapFragment)
        assertEquals(a.getString(R.string.cert_risk_assessment), a.title)
        assertEquals(NAME, await(ApiRepository.getRealNameInfo()).data!!.name)
        assertEquals(BIND_ID_CARD.value, status())
    }

    @Test
    fun riskAnswersAreSubmittedAndFailureToasts() {
        logIn()
        realName()
        val a = cert(BIND_ID_CARD.value)
        // The risk step loads the URL built by H5UrlBuilder.
        assertEquals(H5UrlBuilder.getRiskAssessment(), web(a).lastLoadedUrl)
        val page = bridge<RiskAssessmentWrapFragment.WebJSInterface>(a, "AndroidJSPlugin1")
        // Empty answers are refused with a toast, and the activity stays open.
        fromPage { page.ziguanRiskEvaluationSubmit("{}") }
        settle()
        assertEquals("请完成全部题目", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)

        // Complete answers are submitted, the activity finishes, and the status moves to
        // HAS_RISK_ASSESSMENT.
        fromPage { page.ziguanRiskEvaluationSubmit("""{"q1":"D","q2":"E"}""") }
        settle()
        assertTrue(a.isFinishing)
        assertEquals(HAS_RISK_ASSESSMENT.value, status())
    }

    @Test
    fun taxStatementIsSubmittedThenUpdatedWithTheUid() {
        logIn()
        realName()
        risk()
        val a = cert()
        // With no extra, the fetched status leads to the tax page at its taxStatement route.
        assertTrue(web(a).lastLoadedUrl.endsWith("#/taxStatement"))
        fromPage { bridge<TaxStatementFragment.WebJSInterface>(a).ziguanTaxStatementSubmit("""{"taxResidentIdentity":"1"}""") }
        settle()
        assertEquals(a.getString(R.string.cert_investor_info_collection), a.title)
        // After the tax submit, the info page loads with an itemData that carries the real name,
        // the ID and a version field.
        assertEquals(mapOf("realName" to NAME, "idCardNo" to ID, "version" to "1.7.3"), itemData(web(a).lastLoadedUrl))

        // The modification screen passes the saved statement's uId to the fragment, and the page
        // URL ends with the saved identity and that uId.
        val m = mod(HAS_TAX_STATEMENT.value)
        val uid = fragment(m)!!.arguments!!.getString(TaxStatementFragment.TAX_UID)!!
        assertTrue(web(m).lastLoadedUrl.endsWith("taxResidentIdentity=1&uId=$uid"))
        // The update sends the uId back with a new identity, and the server then holds "2".
        fromPage { bridge<TaxStatementFragment.WebJSInterface>(m).ziguanTaxStatementUpdate("""{"uId":$uid,"taxResidentIdentity":"2"}""") }
        settle()
        assertEquals("税收声明已修改", ShadowToast.getTextOfLatestToast())
        assertEquals("2", await(ApiRepository.getCertTax()).data!!.taxResidentIdentity)
    }

    @Test
    fun infoCollectionIsSubmittedAndFinishes() {
        logIn()
        realName()
        risk()
        tax()
        val a = cert()
        fromPage { bridge<InfoCollectionFragment.WebJSInterface>(a).ziguanInfoCollectionSubmit("""{"job":"教师","email":"a@b.cn"}""") }
        settle()
        assertTrue(a.isFinishing)
        assertEquals(HAS_EXTRA_INFO.value, status())
        assertEquals("a@b.cn", await(ApiRepository.getInvestorCollectedInfo()).data!!.infoModel.email)
    }

    @Test
    fun settingsModifiesCollectedInfoPrefilledAndCloses() {
        logIn()
        realName()
        risk()
        tax()
        info()
        // The settings row opens the modification activity. Its info page is prefilled through
        // itemData, with type "1" as tax() submitted.
        launch(MySettingActivity::class.java).get().findViewById<View>(R.id.tv_setting_investor_cert).performClick()
        settle()
        val a = open(InvestorCertModificationActivity::class.java).get()
        val data = itemData(web(a).lastLoadedUrl)
        assertEquals(listOf(NAME, ID, "1", "教师", "a@b.cn"), listOf("realName", "idCardNo", "type", "job", "email").map { data[it] })

        // The modify bridge stores the new values, toasts success and closes the activity.
        fromPage { bridge<InfoCollectionModificationFragment.WebJSInterface>(a).ziguanInfoCollectionModify("""{"job":"医生","email":"c@d.cn"}""") }
        settle()
        assertEquals(a.getString(R.string.success_modification), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertEquals("c@d.cn", await(ApiRepository.getInvestorCollectedInfo()).data!!.infoModel.email)
    }

    @Test
    fun modificationOpensTheStepOfItsStatus() {
        logIn()
        realName()
        risk()
        tax()
        // With a bound ID, the real name form is prefilled, and resubmitting it finishes the
        // activity.
        val bind = mod(BIND_ID_CARD.value)
        assertEquals(NAME, bind.findViewById<EditText>(R.id.et_real_name).text.toString())
        bind.findViewById<View>(R.id.btn_real_name_submit).performClick()
        settle()
        assertTrue(bind.isFinishing)
        assertTrue(fragment(mod(HAS_RISK_ASSESSMENT.value)) is RiskAssessmentWrapFragment)
        assertTrue(fragment(mod(RISK_ASSESSMENT_EXPIRED.value)) is RiskAssessmentWrapFragment)
        // Modification with no status extra finishes at once, whereas certification fetches the
        // status.
        assertTrue(mod(null).isFinishing)
    }

    @Test
    fun backWalksPageHistoryAndUpIsHiddenOnRiskResult() {
        logIn()
        realName()
        // The certification and modification risk screens must both show the same back behaviour.
        for (a in listOf(cert(BIND_ID_CARD.value), mod(HAS_RISK_ASSESSMENT.value))) {
            val page = web(a)
            // With two history entries, the first back goes back once in the WebView. With one
            // entry left, the second back finishes the activity.
            page.pushEntryToHistory(page.lastLoadedUrl)
            page.pushEntryToHistory("https://app.fundapp.example/bizH5/index.html#/riskResult")
            a.onBackPressed()
            assertEquals(1, page.goBackInvocations)
            assertFalse(a.isFinishing)
            a.onBackPressed()
            assertTrue(a.isFinishing)
        }
        val m = mod(HAS_RISK_ASSESSMENT.value)
        val wv = (fragment(m) as BaseWebFragment).wvWeb
        // The result page's title hides the up arrow and the risk page's title shows it again. The
        // flag is checked by masking displayOptions.
        wv.webChromeClient!!.onReceivedTitle(wv, "风险测评结果")
        assertEquals(0, m.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        wv.webChromeClient!!.onReceivedTitle(wv, "风险测评")
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, m.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
    }

    /**
     * NAME and ID are the values realName() submits, and ID has 18 digits.
     */
    companion object {
        const val NAME = "张三"
        const val ID = "110101199003071234"
    }
}
