/*
 * Helpers for the account tests, written as View extensions so a test can act on an activity root,
 * a fragment view or a dialog window alike. Every action that can start work (click, draw) settles
 * afterwards, so the next assertion sees its result. The dialog and toast helpers read the latest
 * one Robolectric recorded.
 */
package cn.valvatro.cdam.feature.auth

import android.app.Activity
import android.view.View
import android.widget.TextView
import cn.valvatro.cdam.AppTest
import cn.valvatro.cdam.R
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.view.ClearableEditText
import com.andrognito.patternlockview.PatternLockView
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the account tests do on screens: type, click, draw, read dialogs and toasts. */
abstract class AccountScreens : AppTest() {

    val Activity.root: View get() = window.decorView
    fun str(id: Int): String = app.getString(id)
    /**
     * The text goes into the inner input of the ClearableEditText.
     */
    fun View.type(id: Int, text: String?) = findViewById<ClearableEditText>(id).input.setText(text)
    fun View.click(id: Int) = findViewById<View>(id).performClick().also { settle() }
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The dot indices are drawn in order. For example, 0, 1, 2, 5 is stored as the code "0125", as
     * AuthTest checks.
     */
    fun View.draw(vararg ids: Int) = findViewById<PatternLockView>(R.id.plv_lock).drawPattern(*ids).also { settle() }
    fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)
    fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_right).performClick().also { settle() }
    fun toast() = ShadowToast.getTextOfLatestToast().toString()

    /**
     * Launches main and selects the mine tab through the navigation view, as a user tap would.
     */
    fun mineTab(): MainActivity = launch(MainActivity::class.java).get().also {
        it.findViewById<BottomNavigationViewEx>(R.id.bnv_navigation).selectedItemId = R.id.main_mine
        settle()
    }
}
