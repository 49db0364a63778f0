// Stands in for the push notification client library (Juno): Juno's answer to a batch, by notification id.
package de.braretix.pushnotification.client.model

data class PushNotificationResults(
    val notificationResults: Map<String, PushNotificationResult>,
    val maxNotificationCountPerRequest: Int,
)
