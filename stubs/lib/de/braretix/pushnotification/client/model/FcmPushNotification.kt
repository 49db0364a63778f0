// Stands in for the push notification client library (Juno): a notification for Firebase Cloud Messaging.
package de.braretix.pushnotification.client.model

data class FcmPushNotification(
    val id: String,
    val deviceToken: String,
    val type: String,
    val senderTenantProfileId: String?,
    val title: String? = null,
    val body: String? = null,
    val badge: Int?,
    val customData: Map<String, String>?,
)
