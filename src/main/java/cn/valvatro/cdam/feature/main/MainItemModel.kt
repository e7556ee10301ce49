package cn.valvatro.cdam.feature.main

import android.support.v4.app.Fragment

/**
 * A bottom navigation tab: its menu item id, its page and its title.
 */
class MainItemModel(val resId: Int, val fragment: Fragment, val title: String)
