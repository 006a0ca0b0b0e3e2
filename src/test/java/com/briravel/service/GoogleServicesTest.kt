/*
 * Starts MainActivity under Robolectric, moves its ViewPager to page 2, and checks behaviour
 * reached from there. Billing results toggle ads and the remove-ads offer. The notifications
 * checkbox queues Firebase topic changes. An in-app review is requested only after enough time has
 * passed. Before each test, first_launch is cleared and postpone_email is set in SharedProperties.
 * Work posted to the main looper is drained with idle before asserting.
 */
package com.briravel.service

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.briravel.App
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.TestSupport
import com.briravel.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun mainScreenStartedBefore() {
        SharedProperties.setBoolean(app, "first_launch", false)
        SharedProperties.setBoolean(app, "postpone_email", true)
    }

    private fun openAbout(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        // Idling the main looper runs the work posted by the page change before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * The billing library reads purchaseState 0 in this JSON as purchased and 4 as pending.
     */
    private fun purchase(product: String, state: Int) =
        Purchase("{\"productId\":\"$product\",\"purchaseState\":$state,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")

    @Test
    fun onlyAPurchasedRemoveAdsProductTurnsAdsOffAndHidesTheOffer() {
        val activity = openAbout()
        val offer = activity.findViewById<View>(R.id.remove_ads_btn)
        // The store has not answered, so there is nothing to offer.
        assertEquals(View.GONE, offer.visibility)
        // The offer is made visible by hand so that hiding it later can be seen.
        offer.visibility = View.VISIBLE
        val billing = (app as App).billingService
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // A pending remove_ads purchase and a purchased unrelated product both leave ads on and
        // the offer shown.
        billing.onPurchasesUpdated(ok, mutableListOf(purchase("remove_ads", 4), purchase("other", 0)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SharedProperties.getBoolean(app, "show_ads", true))
        assertEquals(View.VISIBLE, offer.visibility)

        billing.onPurchasesUpdated(ok, mutableListOf(purchase("remove_ads", 0)))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SharedProperties.getBoolean(app, "show_ads", true))
        assertEquals(View.GONE, offer.visibility)
    }

    @Test
    fun notificationsCheckboxSubscribesAndUnsubscribesTopics() {
        TestSupport.startFirebase()
        SharedProperties.setString(app, "email", "user@mail.example")
        val checkBox = openAbout().findViewById<CheckBox>(R.id.notifCheckBox)
        assertTrue(checkBox.isChecked)
        // Unchecking and then checking again queues unsubscribes and then subscribes for the topic
        // all and for a topic made from the email, with @ turned into _.
        checkBox.performClick()
        checkBox.performClick()
        // Firebase keeps the pending topic operations until it reaches its service.
        val queue = app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")
        assertEquals(",U!all,U!user_mail.example,S!all,S!user_mail.example", queue)
        assertTrue(SharedProperties.getBoolean(app, "receive_notifications"))
    }

    @Test
    fun reviewIsAskedAtMostEveryFourDays() {
        val reviewBind = "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"
        // Drains the services started so far and looks for the in-app review bind action. Because
        // of the draining, each call sees only the starts since the previous call.
        fun asked() = generateSequence { shadowOf(app).nextStartedService }.any { it.action == reviewBind }

        val before = System.currentTimeMillis()
        openAbout()
        // Opening sets last_review_request_timestamp to the current time, yet starts no review
        // service.
        assertTrue(SharedProperties.getLong(app, "last_review_request_timestamp") >= before)
        assertFalse(asked())

        // Three days since the stored time is too soon and five days is enough, so the threshold
        // lies between them. Each open is a new activity that reads the stored time.
        SharedProperties.setLong(app, "last_review_request_timestamp", before - 3 * 86400000L)
        openAbout()
        assertFalse(asked())
        SharedProperties.setLong(app, "last_review_request_timestamp", before - 5 * 86400000L)
        openAbout()
        assertTrue(asked())
    }
}
