package cn.valvatro.cdam.feature.main

import android.support.v4.app.Fragment

/**
 * Page of the advisory tab. MainActivity never shows it: selecting that tab opens the call dialog.
 */
class AdvisoryFragment : Fragment()
