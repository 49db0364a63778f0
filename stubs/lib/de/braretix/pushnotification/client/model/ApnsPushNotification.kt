// Stands in for the push notification client library (Juno): a notification for Apple's push service.
package de.braretix.pushnotification.client.model

data class ApnsPushNotification(
    val id: String,
    val deviceToken: String,
    val type: String,
    val senderTenantProfileId: String?,
    val title: String? = null,
    val body: String? = null,
    val badge: Int? = null,
    val threadId: String? = null,
    val category: String? = null,
    val requestDelivery: Boolean = false,
    val mutableContent: Boolean = false,
    val playSound: Boolean = false,
    val soundFile: String? = null,
    val customData: Map<String, String>? = null,
)
