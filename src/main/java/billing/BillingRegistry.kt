package billing

import android.content.Context
import app.upgrade.EntitlementStore
import app.upgrade.PremiumEntitlementStore
import billing.result.Result
import com.cytevel.autotransfer.MyApplication

/**
 * Holds the premium feature (the entitlement store) and answers the premium checks. Ownership
 * comes only from entitlements recorded in the store; BillingUtil.premiumStatus is a busy flag.
 */
object BillingRegistry {
    /** Products whose active entitlement makes the user premium; a donation does not. */
    private val premiumProducts = listOf(
        BillingUtil.Product.All_3m,
        BillingUtil.Product.All_1y,
        BillingUtil.Product.All_Permanent,
        BillingUtil.Product.DeprecatedUpgrade,
    )

    @Volatile
    var premiumFeature: EntitlementStore? = null
        private set

    val instance: BillingRegistry
        get() = this

    fun getEntitlementStore(): EntitlementStore? = premiumFeature

    fun entitlementStore(): EntitlementStore? = premiumFeature

    fun purchaseStore(): EntitlementStore? = premiumFeature

    fun isReady(): Boolean = premiumFeature != null

    fun isPremium(): Boolean {
        val store = premiumFeature ?: return false
        return premiumProducts.any { store.find(it.sku)?.active == true }
    }

    /** Creates the store once; may run on a worker thread. */
    @Synchronized
    fun load() {
        if (premiumFeature == null) {
            premiumFeature = PremiumEntitlementStore(MyApplication.getAppContext())
        }
    }

    @Synchronized
    fun reload() {
        premiumFeature = PremiumEntitlementStore(MyApplication.getAppContext())
    }

    /**
     * The premium feature's classes ship inside the app, so the module named by the server is
     * always present: no store delivery is needed.
     */
    fun installModule(context: Context, moduleName: String, callback: (Result<Boolean>) -> Unit) {
        callback(Result.SuccessResult(true))
    }
}
