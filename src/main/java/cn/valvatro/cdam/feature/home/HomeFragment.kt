/*
 * Home tab with two click targets. The banner opens a detail page, through RouteHelper, for the
 * URL held in the home_banner_url string resource. The sunshine funds entry starts
 * SunshineFundsActivity.
 */
package cn.valvatro.cdam.feature.home

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.RouteHelper
import kotlinx.android.synthetic.main.fragment_home.*

/**
 * 首页: the banner and the sunshine funds entry.
 */
class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_home_banner.setOnClickListener {
            RouteHelper.toBannerDetail(getString(R.string.home_banner_url))
        }
        tv_home_sunshine_funds.setOnClickListener {
            // The host activity is the launch context, so the new screen goes on top of it.
            startActivity(Intent(activity, SunshineFundsActivity::class.java))
        }
    }
}
