/*
 * Shared base for the Robolectric tests. Each test starts from a reset StubServer and cleared
 * caches. Tests reach a state (logged in, certified, holding a fund) through the app's own
 * repository calls before opening screens. settle and await alternate idling the main looper with
 * short sleeps, so asynchronous answers land before views are read. nextStarted and open chain one
 * screen's start request into launching the next, while whileServerWaits and leaveBeforeAnswer
 * hold the server's answers back to test late responses.
 */
package cn.valvatro.cdam

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.BaseRequestParams
import cn.valvatro.cdam.data.local.User
import cn.valvatro.cdam.helper.enums.SmsCodeType
import cn.valvatro.cdam.stub.StubServer
import cn.valvatro.cdam.util.SPUtils
import android.support.v4.util.SimpleArrayMap
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the job tests: the app runs under Robolectric against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /** The current test's application. */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test gets a new application, but SPUtils' cache and ARouter keep the first test's:
     * this points them at the current one, as on a fresh install.
     */
    @Before
    fun freshInstall() {
        // The server is reset first, so the requests below and in the test find it empty.
        StubServer.reset()
        (SPUtils::class.java.getDeclaredField("spCache").apply { isAccessible = true }.get(null) as SimpleArrayMap<*, *>).clear()
        // This runs after the server reset and the cache clearing above.
        BaseRequestParams.save()
        // The ARouter launcher class is loaded by name, and its private static context is set
        // through reflection.
        Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext")
            .apply { isAccessible = true }.set(null, RuntimeEnvironment.getApplication())
    }

    /** Lets the main looper and the background requests run until the screen settles. */
    fun settle(rounds: Int = 15) {
        // Each round drains the queued main-thread work, then sleeps 40 ms so background threads
        // can post their results; 15 rounds take about 600 ms. The final idle runs whatever the
        // last sleep let arrive.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next activity the app started, checked against the expected class. */
    fun nextStarted(expected: Class<out Activity>): Intent {
        // This pops the next recorded start. If nothing was started the intent is null, and the
        // assertion fails because the class name is null.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(expected.name, intent?.component?.className)
        return intent
    }

    /** Every text the view and its children show. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for a request of the app's own repository, letting the main looper run meanwhile. */
    fun <T : Any> await(flowable: Flowable<T>): T {
        // The subscriber callbacks set result and error, and the loop below polls them.
        var result: T? = null
        var error: Throwable? = null
        flowable.subscribe({ result = it }, { error = it })
        // The loop polls for up to 10 s, one settle round at a time. A Flowable that completes
        // without an item leaves both values null and ends in "no answer".
        val end = System.currentTimeMillis() + 10_000
        while (result == null && error == null && System.currentTimeMillis() < end) settle(1)
        // A failed request is rethrown as it is, so the test fails with the request's own error.
        error?.let { throw it }
        return result ?: throw AssertionError("no answer")
    }

    /**
     * Registers the mobile with the stand-in server through the app's repository, then logs in as
     * LoginFragment does when its request succeeds.
     */
    fun logIn(mobile: String = MOBILE, password: String = PASSWORD): User {
        // Order matters here. sendSmsCode makes StubServer hold a code for the mobile, and
        // loginWithVerifyCode needs that code (the !! fails if none was issued). The password
        // login then supplies the data stored in the User.
        await(ApiRepository.sendSmsCode(mobile, SmsCodeType.REGISTER))
        await(ApiRepository.loginWithVerifyCode(mobile, password, StubServer.smsCode(mobile)!!))
        val user = User(mobile, await(ApiRepository.login(mobile, password)).data, isLogin = true)
        // The user is saved and made current, so later screens find a logged-in user.
        UserRepository.saveUser(mobile, user)
        UserRepository.setCurrentMobile(mobile)
        return user
    }

    /** Logged in, real name, and a risk evaluation unless answer is null ("C": level C3). */
    fun certify(answer: String? = "C") {
        logIn()
        await(ApiRepository.submitRealName("张三", "110101199001011234"))
        // With answer null the user stops after real name and has no risk evaluation.
        answer?.let { await(ApiRepository.submitRiskEvaluation(mapOf("q1" to it))) }
    }

    /** A purchase through the app's calls and the back office, confirmed: the fund is held. The order's id. */
    fun holdFund(fundId: Long = 1): Long {
        // The purchase steps run in order, each awaited before the next, and the order id from the
        // pre-creation call is passed through all of them.
        val id = await(ApiRepository.fetchOrderCreationPre(fundId, "purchase")).data!!.orderId
        // These four bytes are passed as every image in the uploads below.
        val jpg = byteArrayOf(-1, -40, -1, -32)
        await(NetApi.getOrderProcess(id))
        await(ApiRepository.submitOrderAction(300, "purchase", fundId, id, "1000000"))
        await(ApiRepository.submitBankCard(300, id, "招商银行", "6225880112345678", ""))
        // The Single-returning calls are converted to Flowables so that await can be reused.
        await(ApiRepository.submitAssetProof(app, 300, id, listOf(jpg), emptyList(), jpg, jpg, true).toFlowable())
        await(ApiRepository.submitStatement(id))
        await(ApiRepository.uploadTransferCertificate(app, 300, id, listOf(jpg), mutableListOf()).toFlowable())
        // On the server side, all four review items are approved, then the return visit and the
        // confirmation complete the order. After that the fund counts as held.
        listOf("amount", "bankCard", "certs", "voucher").forEach { StubServer.approve(id, it, true) }
        StubServer.returnVisit(id)
        StubServer.confirmOrder(id)
        return id
    }

    /**
     * setup() runs the activity through create, start and resume and makes it visible. settle then
     * lets the screen's first requests answer.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { settle() }

    /**
     * The activity is launched with the intent the previous screen started, so it carries the
     * app's own extras. It fails if a different activity was started.
     */
    fun <T : Activity> open(type: Class<T>) = launch(type, nextStarted(type))

    /** Calls the app as a page's script does: on the WebView's bridge thread, not the main one. */
    fun fromPage(call: () -> Unit) {
        var error: Throwable? = null
        // The call runs on a new thread and join waits for it to finish. An exception thrown there
        // is carried back and rethrown on the test thread.
        Thread { try { call() } catch (t: Throwable) { error = t } }.run { start(); join() }
        error?.let { throw it }
    }

    /** Runs [steps] on a screen set up while the stand-in server holds its answers back; they come after. */
    fun <T : Activity> whileServerWaits(type: Class<T>, intent: Intent?, steps: ActivityController<T>.() -> Unit) =
        StubServer.sync { Robolectric.buildActivity(type, intent).setup().apply(steps) }.also { settle() }

    /** The screen is left before its request answers: the late answer changes nothing [shown] on it. */
    fun <T : Activity> leaveBeforeAnswer(type: Class<T>, intent: Intent?, shown: (T) -> Any?) {
        var before: Any? = null
        // before is read while the answers are held, then the screen is destroyed.
        // whileServerWaits then settles, so the answers reach a destroyed activity.
        val c = whileServerWaits(type, intent) { before = shown(get()); pause().stop().destroy() }
        // An unchanged value shows that the late answer was dropped.
        assertEquals(before, shown(c.get()))
    }

    /**
     * These are the defaults for logIn, and tests also use them as the logged-in user's
     * credentials.
     */
    companion object {
        const val MOBILE = "13812345678"
        const val PASSWORD = "abc12345"
    }
}
