/*
 * Wraps the Play Billing client and a backend API to sell, verify and restore premium products,
 * reporting outcomes as Result<Boolean>. A purchase starts in launchBillingFlow, which stores a
 * one-shot callback; the lazily built client's update listener forwards to that callback. The
 * callback finds the purchase token and sends it to the backend through checkTokenRemote or
 * confirmDeprecatedOrder. Those calls may install a feature module named by the server and save
 * the entitlement through BillingRegistry before the caller's listener runs. Restores go through
 * queryPurchaseHistory and checkGooglePurchaseHistory, and asynchronous steps raise and lower a
 * shared counter that drives premiumStatus.
 */
package billing

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import logging.Logger
import app.network.ApiClient
import logging.Logger as BootDelayDialogs
import billing.result.Result
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.cytevel.autotransfer.MyApplication
import com.cytevel.autotransfer.main.common.model.UC
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Response
import org.json.JSONObject

/**
 * A singleton, so the counter, the billing client and the pending purchase callback are shared by
 * every caller in the process.
 */
object BillingUtil {
    /**
     * Number of billing or network operations in flight. It is changed only through
     * adjustPendingCount while holding pendingLock.
     */
    private var pendingRequests = 0
    private val pendingLock = Any()

    /**
     * Written only by adjustPendingCount, following the edge rules in that method.
     */
    private val premiumState = MutableLiveData<Boolean>()

    /**
     * A read-only view handed to observers, so they cannot set the value themselves.
     */
    val premiumStatus: LiveData<Boolean> = premiumState

    /**
     * Each sku is the Play product id and each type is the Play product type string.
     * querySkuDetails picks products by comparing type with BillingClient.SkuType.INAPP and SUBS,
     * so a type spelled differently from those constants is never queried.
     */
    enum class Product(val sku: String, val type: String) {
        All_3m("premium_all_3m", "subs"),
        All_1y("premium_all_1y", "subs"),
        All_Permanent("upgrade_pro", "inapp"),
        DeprecatedUpgrade("for_deprecated", "inapp"),
        Donation_Min("donation_min", "inapp"),
    }

    /**
     * Built on first access, so nothing connects until a method needs the client. Every purchase
     * update is logged and then passed to pendingCallback; when no callback is set, the update is
     * only logged.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(MyApplication.getAppContext())
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                BootDelayDialogs.log("billingClient: ${billingResult.responseCode}, ${purchases?.size}")
                pendingCallback?.onPurchasesUpdated(billingResult, purchases)
            }
            .build()
    }

    /**
     * Prepended to server error codes so they can be told apart from local codes. A server
     * errorCode "E1" reaches the listener as "SE1".
     */
    private const val TOKEN_ERROR_PREFIX = "S"

    /**
     * Asks the backend whether an order id for the deprecated upgrade product is valid. The
     * listener gets the server's isValid flag, a prefixed server error, or a local error code.
     */
    private fun checkDeprecatedOrderRemote(
        sku: String,
        orderId: String,
        listener: (Result<Boolean>) -> Unit,
    ) {
        adjustPendingCount(1)
        val req = JSONObject().apply {
            put("package", MyApplication.getAppContext().packageName)
            put("sku", sku)
            put("orderId", orderId)
        }
        BootDelayDialogs.log("api_checkDeprecatedOrder - req: $req")
        ApiClient.instance.builder()
            .post("/api/android/deprecatedversion/checkorderid")
            .json(req)
            .callback(object : ApiClient.Callback {
                override fun onResponse(body: String, call: Call, response: Response) {
                    Logger.log("onResponse: $body")
                    runCatching {
                        BootDelayDialogs.log("api_checkDeprecatedOrder - response: $body")
                        val json = JSONObject(body)
                        // optString yields an empty string for a missing errorCode, so only a
                        // non-empty code counts as an error and ends the block early.
                        json.optJSONObject("error")?.optString("errorCode")?.takeIf { it.isNotEmpty() }
                            ?.let { listener(Result.ErrorResult("$TOKEN_ERROR_PREFIX$it")); return@runCatching }
                        // Only a real JSON boolean is accepted; a string such as "true" falls
                        // through to C000004.
                        json.opt("isValid")?.takeIf { it is Boolean }?.let {
                            listener(Result.SuccessResult(it as Boolean)); return@runCatching
                        }
                        // Reached when the body has neither an error code nor a boolean isValid.
                        listener(Result.ErrorResult("C000004"))
                    }.onFailure {
                        BootDelayDialogs.log("api_checkDeprecatedOrder onResponse error: ${it.message}")
                        // Any exception in the block above, including a body that is not JSON, is
                        // reported as C000003.
                        listener(Result.ErrorResult("C000003"))
                    }
                    // Runs on every response path after the listener, so the increment made by
                    // this call is matched once.
                    adjustPendingCount(-1)
                }

                override fun onFailure(call: Call, e: Exception) {
                    // Transport failures never reach onResponse, so this path does its own
                    // decrement.
                    listener(Result.ErrorResult("C000002"))
                    BootDelayDialogs.log("api_checkDeprecatedOrder - onFailure: $e")
                    adjustPendingCount(-1)
                }
            })
            .send()
    }

    /**
     * Sends a purchase token to the backend to learn whether it grants ownership. When it does,
     * the server names a feature module, which is installed before the entitlement is stored. The
     * listener gets the store's result or an error code.
     */
    private fun checkTokenRemote(
        sku: String,
        purchaseToken: String,
        source: String,
        listener: (Result<Boolean>) -> Unit,
    ) {
        adjustPendingCount(1)
        // A sku outside Product leaves type null, and org.json drops a key put with a null value,
        // so the request then has no type field.
        val type = Product.values().firstOrNull { it.sku == sku }?.type
        val req = JSONObject().apply {
            put("package", MyApplication.getAppContext().packageName)
            put("sku", sku)
            put("purchaseToken", purchaseToken)
            put("type", type)
            put("checkSource", "FEATURE")
        }
        BootDelayDialogs.log("api_checkToken - req: $req")
        ApiClient.instance.builder()
            .post("/api/android/checktoken/v1")
            .json(req)
            .callback(object : ApiClient.Callback {
                override fun onResponse(body: String, call: Call, response: Response) {
                    Logger.log("onResponse: $body")
                    runCatching {
                        BootDelayDialogs.log("api_checkToken - response: $body")
                        val json = JSONObject(body)

                        // Unlike the deprecated-order check, each exit here does its own
                        // decrement, because there is no shared decrement after the block.
                        json.optJSONObject("error")?.optString("errorCode")?.takeIf { it.isNotEmpty() }
                            ?.let {
                                listener(Result.ErrorResult("$TOKEN_ERROR_PREFIX$it"))
                                adjustPendingCount(-1); return@runCatching
                            }

                        // A boolean isOwn drives the rest. False yields SuccessResult(false); a
                        // missing or non-boolean value falls through to C000004.
                        json.opt("isOwn")?.takeIf { it is Boolean }?.let {
                            val isOwn = it as Boolean
                            if (isOwn) {
                                val moduleName =
                                    json.optString("dynamicFeatureModuleName").takeIf { m -> m.isNotEmpty() }
                                // Ownership without a module name cannot be installed, so it is
                                // reported as a malformed response.
                                if (moduleName == null) {
                                    listener(Result.ErrorResult("C000004"))
                                } else {
                                    // Holds an extra count for the module install, which outlives
                                    // this response. That count is released in the install
                                    // callback, while the count from the request is released
                                    // below.
                                    adjustPendingCount()
                                    BillingRegistry.installModule(
                                        MyApplication.getAppContext(),
                                        moduleName
                                    ) { result ->
                                        when (result) {
                                            is Result.SuccessResult -> {
                                                // When data is true, the registry is reloaded before
                                                // it is asked for the entitlement store.
                                                if (result.data) BillingRegistry.reload()
                                                val store = BillingRegistry.entitlementStore()
                                                if (store != null) {
                                                    store.save(
                                                        sku,
                                                        purchaseToken,
                                                        source,
                                                        listener
                                                    )
                                                } else {
                                                    // Reported when the registry has no entitlement
                                                    // store after a successful install.
                                                    listener(Result.ErrorResult("C000005"))
                                                }
                                            }

                                            is Result.ErrorResult -> listener(result)
                                        }
                                        // Releases the install's own count after the listener or
                                        // the store call has been handed the outcome.
                                        adjustPendingCount(-1)
                                    }
                                }
                            } else {
                                listener(Result.SuccessResult(false))
                            }
                            // Releases the request's own count on both the owned and the not-owned
                            // paths; the install's count is released separately.
                            adjustPendingCount(-1)
                            return@runCatching
                        }

                        // Neither an error code nor a boolean isOwn was present.
                        listener(Result.ErrorResult("C000004"))
                        adjustPendingCount(-1)
                    }.onFailure {
                        BootDelayDialogs.log("api_checkToken onResponse error: ${it.message}")
                        listener(Result.ErrorResult("C000003"))
                        adjustPendingCount(-1)
                    }
                }

                override fun onFailure(call: Call, e: Exception) {
                    listener(Result.ErrorResult("C000002"))
                    BootDelayDialogs.log("api_checkToken - onFailure: $e")
                    adjustPendingCount(-1)
                }
            })
            .send()
    }

    /**
     * Confirms a deprecated-version order against a new purchase token. Response handling matches
     * checkTokenRemote, except that the entitlement is saved with the source "Deprecated" and the
     * request carries the order id instead of the product type.
     */
    private fun confirmDeprecatedOrder(
        sku: String,
        purchaseToken: String,
        orderId: String,
        listener: (Result<Boolean>) -> Unit,
    ) {

        adjustPendingCount(1)
        val type = Product.values().firstOrNull { it.sku == sku }?.type
        val req = JSONObject().apply {
            put("package", MyApplication.getAppContext().packageName)
            put("sku", sku)
            put("purchaseToken", purchaseToken)
            put("orderId", orderId)
        }
        BootDelayDialogs.log("api_confirmDeprecatedOrder - req: $req")
        ApiClient.instance.builder()
            .post("/api/android/deprecatedversion/confirmorderid")
            .json(req)
            .callback(object : ApiClient.Callback {
                override fun onResponse(body: String, call: Call, response: Response) {
                    Logger.log("onResponse: $body")
                    runCatching {
                        BootDelayDialogs.log("api_checkDeprecatedOrder - response: $body")
                        val json = JSONObject(body)

                        // Here the early returns do not decrement; the single decrement after
                        // runCatching covers every path through the block.
                        json.optJSONObject("error")?.optString("errorCode")?.takeIf { it.isNotEmpty() }
                            ?.let {
                                listener(Result.ErrorResult("$TOKEN_ERROR_PREFIX$it")); return@runCatching
                            }

                        json.opt("isOwn")?.takeIf { it is Boolean }?.let {
                            val isOwn = it as Boolean
                            if (isOwn) {
                                val moduleName =
                                    json.optString("dynamicFeatureModuleName").takeIf { m -> m.isNotEmpty() }
                                if (moduleName == null) {
                                    listener(Result.ErrorResult("C000004"))
                                } else {
                                    // Extra count for the module install, released when the
                                    // install callback finishes.
                                    adjustPendingCount()
                                    BillingRegistry.installModule(
                                        MyApplication.getAppContext(),
                                        moduleName
                                    ) { result ->
                                        when (result) {
                                            is Result.SuccessResult -> {
                                                if (result.data) BillingRegistry.reload()
                                                val store = BillingRegistry.entitlementStore()
                                                if (store != null) {
                                                    store.save(
                                                        sku,
                                                        purchaseToken,
                                                        "Deprecated",
                                                        listener
                                                    )
                                                } else {
                                                    listener(Result.ErrorResult("C000005"))
                                                }
                                            }

                                            is Result.ErrorResult -> listener(result)
                                        }
                                        adjustPendingCount(-1)
                                    }
                                }
                            } else {
                                listener(Result.SuccessResult(false))
                            }
                            // Skips the C000004 fallback below once isOwn has been handled.
                            return@runCatching
                        }

                        listener(Result.ErrorResult("C000004"))

                    }.onFailure {
                        BootDelayDialogs.log("api_checkDeprecatedOrder onResponse error: ${it.message}")
                        listener(Result.ErrorResult("C000003"))
                    }
                    // Matches the increment at the start of this call on success, on parse failure
                    // and on every early return.
                    adjustPendingCount(-1)
                }

                override fun onFailure(call: Call, e: Exception) {
                    listener(Result.ErrorResult("C000002"))
                    BootDelayDialogs.log("api_checkDeprecatedOrder - onFailure: $e")
                    adjustPendingCount(-1)
                }
            })
            .send()
    }

    /**
     * Reports true at once when the client is already ready. Otherwise it starts a connection and
     * reports whether setup returned OK, and an exception from the client reports false.
     */
    private fun ensureConnected(listener: (Boolean) -> Unit) {
        runCatching {
            if (requireBillingClient().isReady) {
                listener(true)
            } else {
                // startConnection answers asynchronously, so callers must wait for the listener
                // rather than assume the client is ready afterwards.
                requireBillingClient().startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        listener(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    }

                    override fun onBillingServiceDisconnected() {
                        listener(false)
                    }
                })
            }
        }.onFailure { listener(false) }
    }

    /**
     * Accessing the lazy property builds the client on first use.
     */
    private fun requireBillingClient(): BillingClient {
        return billingClient
    }

    /**
     * Collects the purchase history for subscriptions and then for in-app products into one list.
     * A failed connection or either query failing yields null, which discards any subscription
     * records already collected.
     */
    private fun queryPurchaseHistory(listener: (List<PurchaseHistoryRecord>?) -> Unit) {
        ensureConnected { connected ->
            if (connected) {
                val historyList: MutableList<PurchaseHistoryRecord> = ArrayList()
                requireBillingClient().queryPurchaseHistoryAsync(
                    BillingClient.SkuType.SUBS,
                    object : PurchaseHistoryResponseListener {
                        override fun onPurchaseHistoryResponse(
                            billingResult: BillingResult,
                            purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?
                        ) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                purchaseHistoryRecordList != null
                            ) {
                                // Subscription records go in first, so they come before in-app
                                // records in the final list.
                                historyList.addAll(purchaseHistoryRecordList)

                                // The in-app query starts only after the subscription query
                                // succeeds, so the two never run at the same time.
                                requireBillingClient().queryPurchaseHistoryAsync(
                                    BillingClient.SkuType.INAPP,
                                    object : PurchaseHistoryResponseListener {
                                        override fun onPurchaseHistoryResponse(
                                            billingResult: BillingResult,
                                            purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?
                                        ) {
                                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                                purchaseHistoryRecordList != null
                                            ) {
                                                historyList.addAll(purchaseHistoryRecordList)
                                                listener(historyList)
                                            } else {
                                                listener(null)
                                            }
                                        }
                                    })
                            } else {
                                listener(null)
                            }
                        }
                    })
            } else {
                listener(null)
            }
        }
    }

    /**
     * Suspends until checkTokenRemote calls its listener and returns that result, so callers can
     * await several token checks together.
     */
    internal suspend fun checkTokenSuspend(
        sku: String,
        purchaseToken: String,
        source: String,
    ): Result<Boolean> = suspendCoroutine { checkTokenRemote(sku, purchaseToken, source) { result -> it.resume(result) } }

    /**
     * Always checks against the DeprecatedUpgrade product's sku.
     */
    fun checkDeprecatedOrder(orderId: String, listener: (Result<Boolean>) -> Unit) {
        checkDeprecatedOrderRemote(Product.DeprecatedUpgrade.sku, orderId, listener)
    }

    /**
     * Re-checks past purchases with the backend and reports one combined result. With sku set,
     * only records containing that sku are checked; otherwise all records are.
     */
    fun checkGooglePurchaseHistory(
        sku: String? = null,
        listener: ((Result<Boolean>) -> Unit)? = null,
    ) {
        // This count covers the history query. It is released once the coroutine is launched, and
        // the token checks hold their own counts.
        adjustPendingCount()
        queryPurchaseHistory { history ->
            GlobalScope.launch(Dispatchers.Main) {
                // A null history, from a failed connection or query, becomes an empty list, so the
                // listener gets SuccessResult(false).
                val tokenReqs = history?.filter {
                    sku == null || sku in it.skus
                }?.map {
                    // All checks start before any is awaited, so they run together. Each record is
                    // checked with the first of its skus and the source "History".
                    async { checkTokenSuspend(it.skus.first(), it.purchaseToken, "History") }
                } ?: emptyList()

                // Waits in list order, so the results keep the order of the history records.
                val reqResults = tokenReqs.map { it.await() }

                // Priority is ownership, then error, then not owned. Results [false, C000002
                // error, true] give SuccessResult(true), [false, C000002 error] gives the C000002
                // error, and [false, false] gives SuccessResult(false).
                val anyValid = reqResults.find { it.data == true }
                var anyResultPushed = false
                if (anyValid != null) {
                    listener?.invoke(Result.SuccessResult(true))
                    anyResultPushed = true
                }

                if (!anyResultPushed) {
                    // Only the first error found is passed on.
                    val anyError = reqResults.find { it is Result.ErrorResult }
                    if (anyError != null) {
                        listener?.invoke(anyError)
                        anyResultPushed = true
                    }
                }

                if (!anyResultPushed) {
                    listener?.invoke(Result.SuccessResult(false))
                }
            }
            // Runs as soon as launch returns, which can be before the token checks in the
            // coroutine finish.
            adjustPendingCount(-1)
        }
    }

    /**
     * Acts only when UC.find returns non-null for the permanent product's sku. migrateListener is
     * called at once, and UC.grant runs only if the history check for that sku reports true.
     */
    fun migrateLegacyPurchases(migrateListener: () -> Unit) {
        val id = Product.All_Permanent.sku
        val own = UC.find(id) != null
        if (!own) return
        migrateListener()
        // Errors and a false result leave UC untouched.
        checkGooglePurchaseHistory(id) { result -> if (result.data == true) UC.grant(id) }
    }


    /**
     * Loads details for every Product, in-app first and subscriptions second, and passes one
     * combined list. Any failure yields null.
     */
    fun querySkuDetails(listener: (List<SkuDetails>?) -> Unit) {
        adjustPendingCount()
        ensureConnected { connected ->
            if (connected) {
                // Products are split by type because each query carries a single product type.
                val inAppSKUs = Product.values().filter { it.type == BillingClient.SkuType.INAPP }
                    .map { it.sku }
                val subsSKUs = Product.values().filter { it.type == BillingClient.SkuType.SUBS }
                    .map { it.sku }
                val skuDetailsList = ArrayList<SkuDetails>()
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(inAppSKUs).setType(BillingClient.SkuType.INAPP)

                requireBillingClient().querySkuDetailsAsync(
                    params.build()
                ) { billingResult, skuDetailsList1 ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                        skuDetailsList1 != null
                    ) {
                        skuDetailsList.addAll(skuDetailsList1)
                        val subParams = SkuDetailsParams.newBuilder()
                        subParams.setSkusList(subsSKUs).setType(BillingClient.SkuType.SUBS)
                        // The subscription query runs only after the in-app query succeeds, so a
                        // failed in-app query never reaches subscriptions.
                        requireBillingClient().querySkuDetailsAsync(
                            subParams.build()
                        ) { billingResult1, skuDetailsList2 ->
                            if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK &&
                                skuDetailsList2 != null
                            ) {
                                skuDetailsList.addAll(skuDetailsList2)
                                listener(skuDetailsList)
                            } else {
                                listener(null)
                            }
                        }
                    } else {
                        listener(null)
                    }
                }
            } else {
                listener(null)
            }
            // Released when the connection callback returns; detail queries still running after
            // that point are not counted.
            adjustPendingCount(-1)
        }
    }

    /**
     * Holds at most one flow's handler. Launching another flow replaces it, so updates go to the
     * newest flow.
     */
    private var pendingCallback: PurchasesUpdatedListener? = null

    /**
     * Starts a purchase and, when Play reports OK or already owned, verifies the token with the
     * backend and passes the result to listener. Other response codes, such as a cancelled flow,
     * call nothing. oldSku turns the flow into a subscription change, and orderId routes
     * verification through the deprecated-order confirmation.
     */
    fun launchBillingFlow(
        activity: FragmentActivity,
        skuDetails: SkuDetails,
        oldSku: String? = null,
        orderId: String? = null,
        listener: ((Result<Boolean>) -> Unit)? = null,
    ) {
        // Must be set before launching, because the client's listener forwards updates only to
        // whatever handler is set at that time.
        pendingCallback = PurchasesUpdatedListener { billingResult, purchases ->
            BootDelayDialogs.log("launchBillingFlow - billingResult: ${billingResult.responseCode}, ${purchases?.size}")

            // Cleared first, so one flow's handler answers just one update.
            pendingCallback = null

            if (listOf(
                    BillingClient.BillingResponseCode.OK,
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                ).contains(billingResult.responseCode)
            ) {
                val sku = skuDetails.sku
                fun checkWithToken(purchaseToken: String) {
                    // For an in-app product the backend reports as not owned, the purchase is
                    // consumed and the same flow is launched again with the same arguments. Every
                    // other result goes straight to listener.
                    val listener2: (Result<Boolean>) -> Unit = { result ->
                        if (skuDetails.type == BillingClient.SkuType.INAPP &&
                            listOf(
                                BillingClient.BillingResponseCode.OK,
                                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                            ).contains(billingResult.responseCode)
                            && result.data == false
                        ) {
                            // Consuming frees the product for a new purchase. The consume result
                            // is ignored, and the relaunch sets a new handler.
                            requireBillingClient().consumeAsync(
                                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                            ) { _: BillingResult, _: String? ->
                                launchBillingFlow(
                                    activity,
                                    skuDetails,
                                    oldSku,
                                    orderId,
                                    listener
                                )
                            }
                        } else {
                            listener?.invoke(result)
                        }
                    }
                    // With an orderId, the token is tied to that deprecated order; without one,
                    // the token is checked with the source "Billing".
                    if (orderId != null) {
                        confirmDeprecatedOrder(sku, purchaseToken, orderId, listener2)
                    } else {
                        checkTokenRemote(sku, purchaseToken, "Billing", listener2)
                    }
                }
                // If the update lists no purchase containing this sku, the token is looked up in
                // the purchase history instead.
                val purToken = purchases?.find { sku in it.skus }?.purchaseToken
                if (purToken == null) {
                    adjustPendingCount()
                    // Counted while the history is fetched. C000006 is reported if no record
                    // contains the sku.
                    queryPurchaseHistory { history ->
                        val purToken2 = history?.find { sku in it.skus }?.purchaseToken
                        if (purToken2 != null) {
                            checkWithToken(purToken2)
                            adjustPendingCount(-1)
                        } else {
                            listener?.invoke(Result.ErrorResult("C000006"))
                            adjustPendingCount(-1)
                        }
                    }
                } else {
                    checkWithToken(purToken)
                }
            }
        }

        // A plain purchase, unless an entitlement for oldSku is found in the store; in that case
        // its token becomes the old subscription in the update params.
        val builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        oldSku?.let {
            // When there is no store or no entitlement for oldSku, the flow launches as a new
            // purchase.
            BillingRegistry.entitlementStore()?.find(it)?.let { entitlement ->
                builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(entitlement.purchaseToken()).build())
            }
        }
        // Only the launch result is logged here; the purchase outcome arrives later through
        // pendingCallback.
        val billingResult = requireBillingClient().launchBillingFlow(activity, builder.build())
        BootDelayDialogs.log("launchBillingFlow - responseCode: ${billingResult.responseCode}")

    }

    /**
     * Buys a donation product and consumes it as soon as Play reports OK or already owned, so the
     * same donation can be bought again.
     */
    fun launchDonationFlow(
        activity: FragmentActivity,
        skuDetails: SkuDetails,
        listener: ((Result<Boolean>) -> Unit)? = null,
    ) {
        // Replaces any handler set by launchBillingFlow, so a purchase flow still open no longer
        // receives updates.
        pendingCallback = PurchasesUpdatedListener { billingResult, purchases ->
            BootDelayDialogs.log("launchBillingFlow - billingResult: ${billingResult.responseCode}, ${purchases?.size}")

            pendingCallback = null

            if (listOf(
                    BillingClient.BillingResponseCode.OK,
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                ).contains(billingResult.responseCode)
            ) {
                val sku = skuDetails.sku

                // A null purchase list leaves nothing to consume.
                purchases?.let {
                    val purToken = it.find { sku in it.skus }?.purchaseToken

                    if (purToken != null) {
                        // The consume result is not checked.
                        requireBillingClient().consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purToken).build()) { _, _ -> }
                    }

                    return@PurchasesUpdatedListener
                }
            }

        }

        val builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        val billingResult = requireBillingClient().launchBillingFlow(activity, builder.build())
        BootDelayDialogs.log("launchBillingFlow - responseCode: ${billingResult.responseCode}")
    }

    /**
     * Moves the in-flight counter by value, 1 by default, and updates premiumState only at the
     * edges. Going from 0 to 1 sets true, 2 to 1 changes nothing, and 1 to 0 sets false.
     */
    private fun adjustPendingCount(value: Int = 1) {
        synchronized(pendingLock) {
            pendingRequests += value
            // While the count is negative, no update is made at all.
            if (pendingRequests >= 0) {
                if (value > 0) {
                    // Only the step up to exactly 1 sets true, so nested operations do not post
                    // the value again.
                    if (pendingRequests == 1) {
                        premiumState.value = true
                    }
                } else if (value < 0) {
                    // Set false once a decrement leaves the count at zero.
                    if (pendingRequests < 1) {
                        premiumState.value = false
                    }
                }
            }
        }
    }
}
