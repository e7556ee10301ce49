/*
 * Fragment transaction shortcuts over a given FragmentManager: replace the fragment in a
 * container, pop the back stack, and find the fragment on screen.
 */
package cn.valvatro.cdam.util

import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

/**
 * Fragment swapping inside one container of an activity.
 */
object FragmentNavigator {

    /**
     * Replaces the container's fragment with dst. With addToBackStack, back brings the previous
     * one back; the entry is named after dst's class.
     */
    fun replaceFragment(fm: FragmentManager, dst: Fragment, @IdRes containerId: Int, addToBackStack: Boolean) {
        val transaction = fm.beginTransaction().replace(containerId, dst)
        if (addToBackStack) transaction.addToBackStack(dst.javaClass.name)
        // commit is asynchronous, so the new fragment is not yet in fm.fragments when this returns
        // and currentFragment may still report the old one.
        transaction.commit()
    }

    /**
     * Returns false when the back stack is empty and nothing was popped.
     */
    fun popBackStack(fm: FragmentManager): Boolean = fm.popBackStackImmediate()

    /**
     * The last added fragment that has a view and is not hidden, or null when none has. Headless
     * fragments (such as Glide's) have no view and are skipped.
     */
    fun currentFragment(fm: FragmentManager): Fragment? =
        fm.fragments.lastOrNull { it.isAdded && !it.isHidden && it.view != null }
}
