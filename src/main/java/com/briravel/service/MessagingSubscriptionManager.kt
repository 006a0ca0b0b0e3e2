package com.briravel.service

import android.content.Context
import com.briravel.SharedProperties
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase Messaging topics: "all" for everyone, and one per signed-in email.
 */
object MessagingSubscriptionManager {

    fun shouldSubscribeToNotifications(context: Context): Boolean =
        SharedProperties.getBoolean(context, "receive_notifications", true)

    fun updateTopicSubscriptionStatus(subscribe: Boolean, topic: String) {
        // Topic names allow only [a-zA-Z0-9-_.~%], so an email's "@" and the like become "_".
        val name = topic.replace(Regex("[^a-zA-Z0-9-_.~%]"), "_")
        if (subscribe) {
            FirebaseMessaging.getInstance().subscribeToTopic(name)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(name)
        }
    }
}
