// Stands in for the platform's notification client library: publishes notifications to the notification service's topic.
package de.braretix.notificationclient

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import de.braretix.notificationclient.model.Notification
import org.springframework.kafka.core.KafkaTemplate

class NotificationProducer(
    private val kafkaTemplate: KafkaTemplate<String, String>,
) {
    fun dispatchNotification(notification: Notification) {
        kafkaTemplate.send(TOPIC, notification.tenantId.toString(), OBJECT_MAPPER.writeValueAsString(notification))
    }

    companion object {
        const val TOPIC = "just.notifications"
        private val OBJECT_MAPPER = jacksonObjectMapper()
    }
}
