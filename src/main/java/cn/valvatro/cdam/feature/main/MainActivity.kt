/*
 * Hosts the bottom-navigation screen: the menu comes from MainHelper, and every selection goes
 * through navigateItem, which finds the matching item and swaps in its fragment while setting
 * toolbar visibility. The advisory entry is the exception: it only opens a phone-consultation
 * dialog. The tab index is saved as text and restored in onCreate after the first tab is selected
 * by default. onCreate also starts a version check, whose disposable is held until onDestroy, and
 * shows the user-protocol dialog until agreement is stored.
 */
package cn.valvatro.cdam.feature.main

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.local.LocalSettings
import cn.valvatro.cdam.feature.mine.message.MessageCenterActivity
import cn.valvatro.cdam.helper.VersionCheckHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.dialog.UserProtocolDialog
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    private val helper = MainHelper(this)
    // Resolved on first navigation, which happens inside onCreate when the first tab is selected.
    private val items by lazy {
        helper.items
    }
    private val disposables = CompositeDisposable()
    // The first disagree click only shows a toast and clears this flag; any later disagree click
    // closes the activity.
    private var firstUserProtocolDialogLeftClick = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initToolbar(false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        bnv_navigation.inflateMenu(helper.navigationMenuResId)
        bnv_navigation.enableAnimation(false)
        bnv_navigation.enableShiftingMode(false)
        bnv_navigation.enableItemShiftingMode(false)
        bnv_navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // Clearing the tint for indices 0 to 3 lets the four icons keep their own colours.
        bnv_navigation.setIconTintList(0, null)
        bnv_navigation.setIconTintList(1, null)
        bnv_navigation.setIconTintList(2, null)
        bnv_navigation.setIconTintList(3, null)

        // Selecting the first item fires the listener, so home is shown and the toolbar hidden
        // before any saved tab is applied.
        bnv_navigation.selectedItemId = bnv_navigation.menu.getItem(0).itemId

        if (savedInstanceState != null) {
            savedInstanceState.getString("currentTab")?.let {
                // The saved value is the tab index as text, so "1" selects getItem(1).
                bnv_navigation.selectedItemId = bnv_navigation.menu.getItem(Integer.parseInt(it)).itemId
            }
        }

        disposables.add(VersionCheckHelper(this).checkVersionAndHandleUpdate())

        dealUserProtocolDialog()
    }

    private fun dealUserProtocolDialog() {
        // Returns early once agreement has been stored, so the dialog appears only until the user
        // agrees.
        if (LocalSettings.isProtocolAgreed()) {
            // 已经阅读过用户协议
            return
        }

        val userProtocolDialog = UserProtocolDialog(this)
        userProtocolDialog.setProtocolListener(object :UserProtocolDialog.ProtocolListener{
            override fun onDisagreeClick() {
                // 左侧点击事件 不同意
                if (firstUserProtocolDialogLeftClick) {
                    firstUserProtocolDialogLeftClick = false
                    ToastHelper.showToast("请阅读并同意，否则无法使用示例理财APP")
                } else {
                    finish()
                }
            }

            override fun onAgreeClick() {
                // 记录已同意协议
                LocalSettings.setProtocolAgreed(true)
            }
        })
        userProtocolDialog.show()
    }

    override fun onDestroy() {
        // Disposed before super so the version-check subscription does not outlive the activity.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.notification, menu)
        return true
    }

    // The notification item opens the message centre.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any item other than the notification action falls through to the default handling.
        if (item?.itemId != R.id.action_notification) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, MessageCenterActivity::class.java))
        return true
    }

    private val onNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return navigateItem(item.getItemId())
        }
    }

    private fun navigateItem(menuId: Int): Boolean {
        // A menu id with no matching item returns false, so the tab is not selected.
        val item = items.firstOrNull {
            it.resId == menuId
        }

        if (item != null) {
            //如果是顾问
            if (item.resId == R.id.main_advisory) {
                DialogHelper.telConsultation(this).show()
                // Returning false keeps the previous tab highlighted while the call dialog is
                // shown.
                return false
            }

            if (item.resId == R.id.main_home) {
                // 如果是首页则隐藏toolbar
                setToolbarVisible(false)

                navigateReplace(item.fragment, item.title)
                return true
            }

            // 其他页面显示toolbar
            setToolbarVisible(true)

            navigateReplace(item.fragment, item.title)
            return true
        }

        return false
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Stored as a string, which onCreate parses back with Integer.parseInt.
        outState?.putString("currentTab", bnv_navigation.currentItem.toString())
    }
}
