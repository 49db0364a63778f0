/*
 * Converts KafkaUserGroup values to and from JSON with the injected ObjectMapper. deserialize
 * never returns null and lets any parsing exception propagate to the caller.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.chat.kafka.model.KafkaUserGroup

class KafkaUserGroupSerde(private val objectMapper: ObjectMapper) : BaseSerde<KafkaUserGroup>(
    KafkaUserGroup::class
) {

    override fun serialize(data: KafkaUserGroup): ByteArray = objectMapper.writeValueAsBytes(data)

    override fun deserialize(data: ByteArray): KafkaUserGroup = objectMapper.readValue<KafkaUserGroup>(data)
}
