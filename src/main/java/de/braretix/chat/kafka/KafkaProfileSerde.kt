/*
 * Converts KafkaProfile values to and from JSON bytes using the injected ObjectMapper, whose
 * configuration decides every encoding rule.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import de.braretix.chat.kafka.model.KafkaProfile

class KafkaProfileSerde(private val objectMapper: ObjectMapper) : BaseSerde<KafkaProfile>(KafkaProfile::class) {

    override fun serialize(data: KafkaProfile): ByteArray {
        return objectMapper.writeValueAsBytes(data)
    }

    override fun deserialize(data: ByteArray): KafkaProfile {
        // The target type KafkaProfile is inferred from the return type.
        return objectMapper.readValue(data)
    }
}
