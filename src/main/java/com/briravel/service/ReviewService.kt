/*
 * Shows the Google Play in-app review prompt no more often than every four calendar days. The time
 * of the last request is kept in SharedProperties under one key and compared with now. When enough
 * days have passed, the review info is requested, and only on success is the timestamp saved, an
 * analytics event logged and the flow launched.
 */
package com.briravel.service

import android.app.Activity
import android.os.Bundle
import com.briravel.SharedProperties
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit

object ReviewService {

    private const val MIN_DAYS_FOR_REVIEW_REQUEST = 4

    fun requestInAppReview(activity: Activity) {
        var lastRequestTimestamp = SharedProperties.getLong(
            activity.applicationContext, "last_review_request_timestamp"
        )
        if (lastRequestTimestamp < 0) {
            // A negative stored value counts as no earlier request, so it is seeded with now and
            // the first call never shows the prompt.
            lastRequestTimestamp = saveLastRequestTimestamp(activity)
        }
        val now = System.currentTimeMillis()
        // Both instants are turned into whole days since the UTC epoch before subtracting, so
        // 23:00 on day N to 01:00 on day N+4 counts as 4 days even though only 74 hours passed.
        val daysFromLastRequest =
            TimeUnit.MILLISECONDS.toDays(now) - TimeUnit.MILLISECONDS.toDays(lastRequestTimestamp)
        if (daysFromLastRequest < MIN_DAYS_FOR_REVIEW_REQUEST) {
            return
        }

        val manager = ReviewManagerFactory.create(activity.applicationContext)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                // The timestamp is saved only when requestReviewFlow succeeds, so a failed request
                // leaves the old value and the next call tries again.
                saveLastRequestTimestamp(activity)

                val firebaseAnalytics = FirebaseAnalytics.getInstance(activity.applicationContext)
                val bundle = Bundle()
                firebaseAnalytics.logEvent("app_review_request", bundle)

                val flow = manager.launchReviewFlow(activity, task.result)
                // The result of the review flow is ignored.
                flow.addOnCompleteListener { _ -> }
            }
        }
    }

    private fun saveLastRequestTimestamp(activity: Activity): Long {
        val timestamp = System.currentTimeMillis()
        SharedProperties.setLong(
            activity.applicationContext, "last_review_request_timestamp",
            timestamp
        )
        return timestamp
    }
}
