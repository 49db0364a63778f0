// Stands in for the permission client library: publishes permission items (with their parent item) to the permission service.
package de.braretix.permission.client.kafka

import org.springframework.kafka.core.KafkaTemplate
import java.util.Optional

class PermissionItemProducer(
    private val kafkaTemplate: KafkaTemplate<String, String>,
) {
    fun publishItem(itemId: String, parentItemId: Optional<String>): WaitForOffsets =
        kafkaTemplate.sendPermissionRecord(TOPIC, itemId, PermissionItem(itemId, parentItemId.orElse(null)))

    fun publishDeletedItem(itemId: String): WaitForOffsets =
        kafkaTemplate.sendPermissionRecord(TOPIC, itemId, null)

    fun republish(itemType: String, publishAll: () -> Unit) =
        kafkaTemplate.republish(TOPIC, itemType, publishAll)

    data class PermissionItem(val itemId: String, val parentItemId: String?)

    companion object {
        const val TOPIC = "just.permission.items"
    }
}
