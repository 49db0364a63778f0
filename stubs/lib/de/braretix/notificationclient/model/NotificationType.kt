// Stands in for the platform's notification client library: the kinds of notification.
package de.braretix.notificationclient.model

enum class NotificationType {
    CONVERSATION_DELETED,
}
