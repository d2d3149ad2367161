package app.base

import androidx.fragment.app.Fragment
import app.dialog.BaseActivity
import app.dialog.YesNoDialog
import app.upgrade.UpgradeFragment
import com.cytevel.autotransfer.main.MainActivity
import net.cytevel.autotransfer.lite.R

/**
 * The one base of the app's fragments: navigation inside the host BaseActivity, the host's
 * loading view and the premium dialog.
 */
open class BaseFragment : Fragment() {

    /** Pushes the fragment over this one; back returns here (this one is hidden, not replaced). */
    fun navigateTo(fragment: Fragment) {
        (activity as? BaseActivity)?.attachFragment(fragment)
    }

    fun navigateBack() {
        activity?.supportFragmentManager?.popBackStack()
    }

    /** A premium-only feature was asked for: offers the upgrade screen. */
    fun showPremiumDialog() {
        val context = context ?: return
        YesNoDialog.showResId(context, R.string.premium_required_message) { upgrade ->
            if (upgrade) navigateTo(UpgradeFragment())
        }
    }

    fun showBillingDialog() = showPremiumDialog()

    /** May be called from any thread. */
    fun showProgress() {
        activity?.runOnUiThread { (activity as? MainActivity)?.showLoading() }
    }

    fun hideProgress() {
        activity?.runOnUiThread { (activity as? MainActivity)?.hideLoading() }
    }

    fun showRenewing() = showProgress()

    fun hideRenewing() = hideProgress()
}
