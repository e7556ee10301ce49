/*
 * With no active network, the app must not open the error page over the splash screen, but must
 * open it once over the main screen. The error text is searched for among all the TextViews of the
 * window.
 */
package cn.valvatro.cdam.feature.aid

import android.net.ConnectivityManager
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.local.LocalSettings
import cn.valvatro.cdam.feature.entrance.SplashActivity
import cn.valvatro.cdam.feature.main.MainActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NetErrorTest : AppTest() {

    @Test
    fun resumingWithoutNetworkOpensErrorPageButNotOnSplashOrItself() {
        LocalSettings.setProtocolAgreed(true)
        // A null active network makes the device appear offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launch(SplashActivity::class.java)
        // The splash screen starts nothing, so no error page opens there.
        assertNull(shadowOf(app).nextStartedActivity)

        launch(MainActivity::class.java)
        val error = open(NetErrorActivity::class.java).get()
        assertTrue(app.getString(R.string.net_error_unavailable) in texts(error.window.decorView))
        // Nothing further is started, so the error page does not open another copy of itself.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
