/*
 * Shows a single line of text saying the network is unavailable, built in code with no layout
 * file.
 */
package cn.valvatro.cdam.feature.aid

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.TextView
import cn.valvatro.cdam.R

/**
 * 网络不可用提示页 (route /cdam/aid/net_error)
 */
class NetErrorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bare view passed to setContentView fills the window, so Gravity.CENTER puts the text
        // in the middle of the screen.
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            setText(R.string.net_error_unavailable)
        })
    }
}
