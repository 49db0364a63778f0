// Stands in for the platform's notification client library: a notification for the notification service.
package de.braretix.notificationclient.model

import java.util.Locale
import java.util.UUID

data class Notification(
    val tenantId: UUID,
    val appId: String,
    val title: String,
    val text: String,
    val type: NotificationType,
    val localizedTitle: Map<Locale, String>,
    val localizedText: Map<Locale, String>,
    val receivers: Set<String>,
    val excludedReceivers: Set<String>,
    val payload: String?,
) {
    class Builder(
        private val tenantId: UUID,
        private val appId: String,
        private val title: String,
        private val text: String,
        private val type: NotificationType,
    ) {
        private var localizedTitle: Map<Locale, String> = emptyMap()
        private var localizedText: Map<Locale, String> = emptyMap()
        private var receivers: Set<String> = emptySet()
        private var excludedReceivers: Set<String> = emptySet()
        private var payload: String? = null

        fun withLocalizedTitle(localizedTitle: Map<Locale, String>) = apply { this.localizedTitle = localizedTitle }

        fun withLocalizedText(localizedText: Map<Locale, String>) = apply { this.localizedText = localizedText }

        fun withReceivers(receivers: Set<String>) = apply { this.receivers = receivers }

        fun withExcludedReceivers(excludedReceivers: Set<String>) = apply { this.excludedReceivers = excludedReceivers }

        fun withPayload(payload: String) = apply { this.payload = payload }

        fun build() = Notification(
            tenantId, appId, title, text, type, localizedTitle, localizedText, receivers, excludedReceivers, payload
        )
    }

    companion object {
        fun builder(tenantId: UUID, appId: String, title: String, text: String, type: NotificationType) =
            Builder(tenantId, appId, title, text, type)
    }
}
