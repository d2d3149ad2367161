/*
 * Shows the upgrade screen: whether a permanent unlock is owned, the status of each subscription,
 * and the purchase options with prices. The buttons first only request SKU details from
 * BillingUtil. When the list arrives, SkuListHandler replaces each button's click listener with
 * one that starts the matching billing flow, and fills in the prices. Changes in
 * BillingUtil.premiumStatus refresh the ownership views. The deprecated-upgrade path first checks
 * an order id and remembers a confirmed id in pendingOrderId, so later taps skip the input dialog.
 */
package app.upgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.cytevel.autotransfer.main.common.view.LoadingView
import billing.result.Result
import app.util.DateFormatter
import net.cytevel.autotransfer.lite.R
import app.base.BaseFragment
import app.dialog.InputDialog
import app.dialog.OkDialog
import billing.BillingRegistry
import billing.BillingUtil

class UpgradeFragment : BaseFragment() {
    /**
     * Used to format entitlement purchase times in the subscription status texts.
     */
    private val datePattern = "yyyy-MM-dd HH:mm"

    // Order id confirmed for the deprecated upgrade, reused on later clicks
    private var pendingOrderId: String? = null

    companion object

    /**
     * Wraps a nullable callback so the warning dialog always gets a non-null function. Invoking it
     * does nothing when the callback is null.
     */
    private class WarningCallback(private val callback: (() -> Unit)?) : (() -> Unit) {
        override fun invoke() {
            runCallback()
        }

        fun runCallback() {
            callback?.invoke()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // While loading is true the loader is shown. When loading ends, the premium views are
        // refreshed with refresh = false, so no new SKU query is started.
        BillingUtil.premiumStatus.observe(
            viewLifecycleOwner,
            { loading ->
                view?.findViewById<LoadingView>(R.id.loadingView)?.visibility =
                    if (loading) View.VISIBLE else View.INVISIBLE

                if (!loading) {
                    updatePremiumViews(false)
                }
            }
        )

        return inflater.inflate(R.layout.upgrade_fragment, null) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Until the first SKU list arrives, every purchase button below only calls loadSkuDetails.
        // handleSkuList later replaces these listeners for the products it finds, so a first tap
        // loads prices and a second tap buys.
        requireView().findViewById<ImageView>(R.id.backButton)?.setOnClickListener {
            navigateBack()
        }

        requireView().findViewById<LinearLayout>(R.id.quarterlySubLayout)?.setOnClickListener {
            loadSkuDetails()
        }
        requireView().findViewById<LinearLayout>(R.id.yearlySubLayout)?.setOnClickListener {
            loadSkuDetails()
        }
        requireView().findViewById<LinearLayout>(R.id.permanentLayout)?.setOnClickListener {
            loadSkuDetails()
        }
        requireView().findViewById<TextView>(R.id.checkRecordButton)!!.setOnClickListener {
            // The result may come back off the UI thread; showCheckResult posts its dialog with
            // runOnUiThread.
            BillingUtil.checkGooglePurchaseHistory {
                showCheckResult(it)
            }
        }
        requireView().findViewById<TextView>(R.id.deprecatedUpgradeButton)!!.setOnClickListener {
            loadSkuDetails()
        }

        // Passes true so a user without a permanent entitlement gets prices loaded as soon as the
        // view exists.
        updatePremiumViews(true)
    }

    /**
     * Either the permanent product or the deprecated upgrade counts as owned. In that case the
     * purchase options are hidden and no SKU query is made, even when refresh is true. Each
     * subscription status line is shown only if an entitlement for that product exists.
     */
    private fun updatePremiumViews(refresh: Boolean) {
        val entitlement =
            BillingRegistry.purchaseStore()?.findEntitlement(BillingUtil.Product.All_Permanent.sku)
                ?: BillingRegistry.purchaseStore()?.findEntitlement(
                    BillingUtil.Product.DeprecatedUpgrade.sku
                )
        if (entitlement != null) {
            view?.findViewById<TextView>(R.id.purchasedText)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.purchaseOptionsLayout)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.purchasedText)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.purchaseOptionsLayout)?.visibility = View.VISIBLE

            if (refresh) {
                loadSkuDetails()
            }
        }

        val entitlement1 = BillingRegistry.purchaseStore()?.findEntitlement(BillingUtil.Product.All_1y.sku)
        if (entitlement1 != null) {
            view?.findViewById<TextView>(R.id.yearlySubStatusText)?.apply {
                visibility = View.VISIBLE
                // Fills the prefix string with the formatted purchase time, or "-" when
                // DateFormatter returns null, followed by the localized yes or no for whether the
                // subscription is active.
                text = getString(
                    R.string.upgrade_fragment_premium_sub_activate_prefix,
                    DateFormatter.format(entitlement1.time, datePattern) ?: "-",
                    getString(
                        if (entitlement1.active)
                            R.string.yes
                        else
                            R.string.no
                    )
                )
            }
        } else {
            view?.findViewById<TextView>(R.id.yearlySubStatusText)?.visibility = View.GONE
        }

        // Same handling as the yearly block above, applied to the quarterly product and its own
        // text view.
        val entitlement2 = BillingRegistry.purchaseStore()?.findEntitlement(BillingUtil.Product.All_3m.sku)
        if (entitlement2 != null) {
            view?.findViewById<TextView>(R.id.quarterlySubStatusText)?.apply {
                visibility = View.VISIBLE
                text = getString(
                    R.string.upgrade_fragment_premium_sub_activate_prefix,
                    DateFormatter.format(entitlement2.time, datePattern) ?: "-",
                    getString(
                        if (entitlement2.active)
                            R.string.yes
                        else
                            R.string.no
                    )
                )
            }
        } else {
            view?.findViewById<TextView>(R.id.quarterlySubStatusText)?.visibility = View.GONE
        }
    }

    // Runs the callback directly when the product is already owned, otherwise after a warning dialog
    private fun checkEntitlement(
        product: String,
        callback: (() -> Unit)?
    ) {
        if (BillingRegistry.purchaseStore()?.findEntitlement(product) != null) {
            callback?.invoke()
        } else {
            // The warning dialog receives the callback wrapped in WarningCallback, so the purchase
            // can still go ahead after the dialog.
            OkDialog.showResId(
                requireContext(),
                R.string.upgrade_fragment_warning_subs,
                WarningCallback(callback)
            )
        }
    }

    private fun showCheckResult(it: Result<Boolean>) {
        // A true SuccessResult means a record was found and false means none was found. An
        // ErrorResult puts its exception into the retry message, and any other Result subtype gets
        // the generic error text.
        val msg = when (it) {
            is Result.SuccessResult -> {
                if (it.value) {
                    getString(R.string.upgrade_fragment_msg_check_record_found)
                } else {
                    getString(R.string.upgrade_fragment_msg_check_record_not_found)
                }
            }
            is Result.ErrorResult -> {
                getString(R.string.error_retry, it.exception)
            }
            else -> {
                getString(R.string.error_unknown)
            }
        }
        // Nothing is shown when the fragment has no activity at this point.
        activity?.runOnUiThread {
            OkDialog.showMessage(requireContext(), msg)
        }
    }

    private fun loadSkuDetails() {
        // Each call creates a new handler. Results from repeated queries simply rebind the same
        // listeners again.
        BillingUtil.querySkuDetails(SkuListHandler())
    }

    /**
     * Inner class, so it can reach the fragment's view, activity and pendingOrderId. Each product
     * found in the list gets its button and price rebound. A product missing from the list keeps
     * its earlier listener, which by default re-queries SKU details.
     */
    private inner class SkuListHandler : (List<SkuDetails>?) -> Unit {
        override fun invoke(skuDetailsList: List<SkuDetails>?) {
            handleSkuList(skuDetailsList)
        }

        private fun handleSkuList(skuDetailsList: List<SkuDetails>?) {
            if (skuDetailsList != null) {
                skuDetailsList
                    .firstOrNull { it.sku == BillingUtil.Product.All_3m.sku }?.let { details ->
                        view?.findViewById<LinearLayout>(R.id.quarterlySubLayout)?.setOnClickListener {
                            // Passing the yearly SKU as oldSku makes this a switch from yearly to
                            // quarterly. The yearly button below does the reverse.
                            BillingUtil.launchBillingFlow(
                                requireActivity(),
                                details,
                                oldSku = BillingUtil.Product.All_1y.sku
                            )
                        }
                        view?.findViewById<TextView>(R.id.quarterlySubPriceText)?.text = details.price
                    }
                skuDetailsList
                    .firstOrNull { it.sku == BillingUtil.Product.All_1y.sku }?.let { details ->
                        view?.findViewById<LinearLayout>(R.id.yearlySubLayout)?.setOnClickListener {
                            BillingUtil.launchBillingFlow(
                                requireActivity(),
                                details,
                                oldSku = BillingUtil.Product.All_3m.sku
                            )
                        }
                        view?.findViewById<TextView>(R.id.yearlySubPriceText)?.text = details.price
                    }
                skuDetailsList
                    .firstOrNull { it.sku == BillingUtil.Product.All_Permanent.sku }?.let { details ->
                        view?.findViewById<LinearLayout>(R.id.permanentLayout)?.setOnClickListener {
                            // The permanent purchase goes through checkEntitlement, unlike the
                            // subscriptions, which launch directly.
                            checkEntitlement(BillingUtil.Product.All_Permanent.sku) {
                                BillingUtil.launchBillingFlow(requireActivity(), details)
                            }
                        }
                        view?.findViewById<TextView>(R.id.permanentPriceText)?.text = details.price
                    }
                skuDetailsList
                    .firstOrNull { it.sku == BillingUtil.Product.DeprecatedUpgrade.sku }?.let { details ->
                        fun onOrderIdEntered(orderId: String) {
                            BillingUtil.launchBillingFlow(
                                requireActivity(),
                                details,
                                oldSku = null,
                                orderId = orderId
                            ) { msgId ->
                                showCheckResult(msgId)
                            }
                        }

                        fun onOrderIdInput(input: String) {
                            // Only input with the literal prefix "GPA" is sent to
                            // checkDeprecatedOrder. For example, "12345" shows the invalid-order
                            // message at once, without any lookup.
                            if (input.startsWith("GPA")) {
                                BillingUtil.checkDeprecatedOrder(input) { msgId ->
                                    // Failures while showing the result are ignored
                                    runCatching {
                                        when (msgId) {
                                            is Result.SuccessResult -> {
                                                if (msgId.value) {
                                                    // The confirmed id is stored before the flow starts,
                                                    // so a later tap on the button reuses it and skips
                                                    // the dialog.
                                                    pendingOrderId = input
                                                    onOrderIdEntered(input)
                                                    // Leaves the callback early, so no message dialog is
                                                    // shown for a confirmed order.
                                                    return@checkDeprecatedOrder
                                                }
                                                // A SuccessResult with false means the order id was
                                                // not accepted, so the invalid-order text becomes
                                                // the message.
                                                getString(R.string.upgrade_fragment_msg_check_order_id_invalid)
                                            }
                                            is Result.ErrorResult -> {
                                                getString(R.string.error_retry, msgId.exception)
                                            }
                                            else -> {
                                                getString(R.string.error_unknown)
                                            }
                                        }.let { msg ->
                                            activity?.runOnUiThread {
                                                OkDialog.showMessage(requireContext(), msg)
                                            }
                                        }
                                    }
                                }
                            } else {
                                OkDialog.showMessage(
                                    requireContext(),
                                    getString(R.string.upgrade_fragment_msg_check_order_id_invalid)
                                )
                            }
                        }

                        // When an order id was confirmed earlier, it is used directly. Otherwise
                        // an input dialog opens, with the expected id format as its hint.
                        view?.findViewById<TextView>(R.id.deprecatedUpgradeButton)?.setOnClickListener {
                            pendingOrderId?.let { orderId ->
                                onOrderIdEntered(orderId)
                            } ?: InputDialog(
                                requireContext(),
                                getString(R.string.upgrade_fragment_msg_check_order_id_title),
                                "GPA.XXXX-XXXX-XXXX-XXXXX"
                            ) { input ->
                                onOrderIdInput(input)
                            }.show()
                        }
                    }
                skuDetailsList
                    .firstOrNull { it.sku == BillingUtil.Product.Donation_Min.sku }?.let { details ->
                        view?.findViewById<ImageView>(R.id.backButton)?.setOnLongClickListener {
                            // Returning true consumes the long press, so it does not also count as
                            // a normal click on the back button.
                            BillingUtil.launchDonationFlow(requireActivity(), details)
                            true
                        }
                    }
            } else {
                // A null list is treated as the billing service being unavailable. The error
                // dialog is shown only while the fragment still has a context.
                context?.let {
                    OkDialog.showResId(it, R.string.upgrade_fragment_error_google_service)
                }
            }
        }
    }
}
