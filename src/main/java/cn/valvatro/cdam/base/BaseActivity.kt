/*
 * Base activity that binds an optional toolbar with a custom title view and swaps fragments into
 * fl_fragment_container. It also runs a CertRiskHelper check when a started activity returns
 * result code 2100.
 */
package cn.valvatro.cdam.base

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.CertRiskHelper
import cn.valvatro.cdam.util.FragmentNavigator
import com.orhanobut.logger.Logger

/**
 * BaseActivity
 */
@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {
    private var tvTitle: TextView? = null

    /**
     * Mirrors each later title change into the custom toolbar title; titles set before initToolbar
     * finds that view are not copied.
     */
    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        tvTitle?.text = title
    }

    /**
     * Call after the layout is set, since views are looked up by id; with no tb_toolbar, any
     * existing action bar still gets the home-as-up settings.
     */
    fun initToolbar(showHomeAsUp: Boolean) {
        val toolbar = findViewById<Toolbar>(R.id.tb_toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            tvTitle = toolbar.findViewById(R.id.tv_toolbar_title)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(showHomeAsUp)
        supportActionBar?.setDisplayShowHomeEnabled(showHomeAsUp)
        if (tvTitle != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
    }

    fun setToolbarVisible(showToolbar: Boolean) {
        val toolbar: Toolbar? = findViewById(R.id.tb_toolbar)
        // A missing toolbar is ignored in both branches.
        if (toolbar != null && !showToolbar) {
            toolbar.visibility = View.GONE
        } else {
            toolbar?.visibility = View.VISIBLE
        }
    }

    fun navigateReplace(
        dst: Fragment,
        title: CharSequence? = null,
        isAddStack: Boolean = false
    ) {
        // A null or empty title keeps the current one.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title)
        }
        FragmentNavigator.replaceFragment(
            this.supportFragmentManager,
            dst,
            R.id.fl_fragment_container,
            isAddStack
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.d("->>>>>result $resultCode")
        if (resultCode == 2100) {
            CertRiskHelper(this@BaseActivity).check()
        }
    }
}
