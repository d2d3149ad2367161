package app.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Fragment transactions of BaseActivity. Commits allow state loss, since some are made from
 * callbacks that can land after the activity saved its state.
 */
object FragmentHelper {
    /** Pushes the fragment over the current one, with a back stack entry. */
    fun attachFragment(activity: FragmentActivity, containerId: Int, fragment: Fragment) {
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        manager.findFragmentById(containerId)?.let { transaction.hide(it) }
        transaction.add(containerId, fragment).addToBackStack(null).commitAllowingStateLoss()
    }

    fun detachFragment(activity: FragmentActivity, containerId: Int, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /** Sets the root fragment of the container, without a back stack entry. */
    fun setRootFragment(activity: FragmentActivity, containerId: Int, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }

    fun getBackStackCount(activity: FragmentActivity): Int = activity.supportFragmentManager.backStackEntryCount

    fun popBackStack(activity: FragmentActivity) {
        activity.supportFragmentManager.popBackStack()
    }
}
