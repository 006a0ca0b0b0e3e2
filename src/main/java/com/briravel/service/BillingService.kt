/*
 * Keeps one Play Billing connection per application and tracks its in-app products. Connecting
 * starts in the constructor. Once setup succeeds, it loads product details into a map and replays
 * purchases already owned through onPurchasesUpdated, the same path new purchases take. A
 * purchased remove-ads product sets "show_ads" to false and is acknowledged if needed. Every
 * purchase from a successful update is posted to a LiveData for observers.
 */
package com.briravel.service

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.briravel.SharedProperties

/**
 * The Play store's in-app products. Only a purchased remove-ads product turns "show_ads" off.
 */
class BillingService private constructor(private val context: Context) : PurchasesUpdatedListener,
    BillingClientStateListener {

    enum class SKU(val sku: String) {
        REMOVE_ADS("remove_ads")
    }

    private val billingClient =
        BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    /**
     * Filled only after a successful setup, keyed by product id; it stays empty when setup fails.
     */
    private val skuDetails = HashMap<String, SkuDetails>()
    private val purchaseUpdateEvent = MutableLiveData<Purchase?>()

    init {
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // On failure nothing is loaded, so getSkuDetails returns null and launchPurchaseFlow does
        // nothing.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        val params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
            .setSkusList(SKU.values().map { it.sku }).build()
        billingClient.querySkuDetailsAsync(params) { _, details ->
            details?.forEach { skuDetails[it.sku] = it }
        }
        // Purchases made earlier, on this phone or another, are restored.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { queryResult, purchases ->
            onPurchasesUpdated(queryResult, purchases)
        }
    }

    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Non-OK results, such as a cancelled purchase, post no event.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        purchases?.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.contains(SKU.REMOVE_ADS.sku)) {
                SharedProperties.setBoolean(context, "show_ads", false)
                if (!purchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.acknowledgePurchase(params) { }
                }
            }
            // postValue works from any thread, but observers may see only the last of several
            // purchases posted quickly.
            purchaseUpdateEvent.postValue(purchase)
        }
    }

    /** Null until the store has answered. */
    fun getSkuDetails(sku: SKU): SkuDetails? = skuDetails[sku.sku]

    fun getPurchaseUpdateEvent(): LiveData<Purchase?> = purchaseUpdateEvent

    fun launchPurchaseFlow(activity: Activity, sku: SKU) {
        val details = skuDetails[sku.sku] ?: return
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
    }

    companion object {
        private var instance: BillingService? = null

        /** One service per application. */
        fun getInstance(context: Context): BillingService = synchronized(this) {
            // A stored instance is reused only for the same application context; otherwise a new
            // one replaces it.
            instance?.takeIf { it.context == context.applicationContext }
                ?: BillingService(context.applicationContext).also { instance = it }
        }
    }
}
