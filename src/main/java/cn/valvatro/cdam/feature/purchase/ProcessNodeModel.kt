package cn.valvatro.cdam.feature.purchase

import android.view.View

/**
 * One node of a process screen's timeline. state is the node's index that the process state is
 * compared against; nodes without a detail entry pass null for the last three views.
 */
class ProcessNodeModel(
    val statusDot: View,
    val statusLineUp: View,
    val statusLineDown: View,
    val title: View,
    val content: View?,
    val toDetail: View?,
    val toDetailBtnInitialize: View?,
    val toDetailBtnModify: View?,
    val state: Int
)
