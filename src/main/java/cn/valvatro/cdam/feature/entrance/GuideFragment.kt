/*
 * Shows the welcome guide as a pager of three images with a page indicator, and runs a version
 * check when the view is created. Clicking any page opens the main screen through ARouter and
 * finishes the hosting activity.
 */
package cn.valvatro.cdam.feature.entrance

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.util.AppUtils
import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.android.synthetic.main.fragment_entrance_guide.*

/**
 * 欢迎页
 */
class GuideFragment : Fragment() {

    // 需要展示的页面
    private val guideImages = listOf(
            R.drawable.bg_guide_1,
            R.drawable.bg_guide_2,
            R.drawable.bg_guide_3
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_entrance_guide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, comparing the stored version config with the installed
        // version code.
        UserRepository.getVersionConfig().checkVersion(AppUtils.getAppVersionCode())

        // The click listener goes to the adapter, so tapping any guide image leaves the guide.
        vp_guide.adapter = GuidePagerAdapter(activity!!, guideImages, View.OnClickListener { nextToMain() })
        indicator.setViewPager(vp_guide)
        vp_guide.currentItem = 0
    }


    /**
     * to -> MainActivity
     */
    fun nextToMain() {
        // The route path must match the one registered for the main activity, or navigation does
        // nothing useful.
        ARouter.getInstance().build("/cdam/main").navigation()
        // Finishing the activity keeps Back from returning to the guide.
        activity!!.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = GuideFragment::class.java.simpleName!!
    }

}
