/*
 * Sets up app-wide services when the process starts: the ObjectBox store first, then the billing
 * service, then the Mobile Ads SDK.
 */
package com.briravel

import android.app.Application
import android.util.Log
import com.briravel.box.ObjectBox
import com.briravel.service.BillingService
import com.google.android.gms.ads.MobileAds

class App : Application() {
    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var billingService: BillingService

    override fun onCreate() {
        super.onCreate()
        ObjectBox.build(this)
        billingService = BillingService.getInstance(this)
        Log.d("BillingService", "msg=$billingService")

        // The callback runs once initialization finishes and logs one line per adapter.
        MobileAds.initialize(this) { initializationStatus ->
            val statusMap = initializationStatus.adapterStatusMap
            for (adapterClass in statusMap.keys) {
                val status = statusMap[adapterClass]
                Log.d("AdMob", "key=$adapterClass, state=${status!!.initializationState.name}, desc=${status.description}")
            }
        }
    }
}
