// Stands in for the push notification client library (Juno): the outcome of one push notification.
package de.braretix.pushnotification.client.model

enum class PushNotificationResult {
    SUCCESSFUL,
    ERROR,
    INVALID_TOKEN,
    SKIPPED,
}
