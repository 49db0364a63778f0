// Stands in for the permission client library: the records both producers send to the permission service.
package de.braretix.permission.client.kafka

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.springframework.kafka.core.KafkaTemplate
import java.util.concurrent.CompletableFuture

internal val PERMISSION_OBJECT_MAPPER = jacksonObjectMapper()

internal data class RepublishMarker(val itemType: String, val state: String)

// a send that fails at once (no broker metadata) fails when waited for, like one the broker does not acknowledge
internal fun KafkaTemplate<String, String>.sendPermissionRecord(topic: String, key: String, value: Any?): WaitForOffsets {
    val send = runCatching { send(topic, key, value?.let(PERMISSION_OBJECT_MAPPER::writeValueAsString)) }
        .getOrElse { CompletableFuture.failedFuture(it) }
    return WaitForOffsets(listOf(send))
}

// markers around a full republication: what the service does not receive between them is dropped
internal fun KafkaTemplate<String, String>.republish(topic: String, itemType: String, publishAll: () -> Unit) {
    sendPermissionRecord(topic, "REPUBLISH,$itemType", RepublishMarker(itemType, "STARTED")).waitForOffsets()
    publishAll()
    sendPermissionRecord(topic, "REPUBLISH,$itemType", RepublishMarker(itemType, "FINISHED")).waitForOffsets()
}
