/*
 * Converts KafkaPubSubOperation values to and from JSON bytes with the injected ObjectMapper.
 * Reading is lenient: any failure, Throwable included, is logged together with the raw record text
 * and turned into null, so the caller can skip the record.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import org.slf4j.LoggerFactory

class KafkaPubSubOperationSerde(private val objectMapper: ObjectMapper) :
    BaseSerde<KafkaPubSubOperation>(KafkaPubSubOperation::class) {

    override fun serialize(data: KafkaPubSubOperation): ByteArray {
        return objectMapper.writeValueAsBytes(data)
    }

    override fun deserialize(data: ByteArray): KafkaPubSubOperation? {
        return try {
            objectMapper.readValue<KafkaPubSubOperation?>(data)
        } catch (e: Throwable) {
            LOG.error("Failed to deserialize to KafkaPubSubOperation - record was '${String(data)}'. Skipping...", e)
            null
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(KafkaPubSubOperationSerde::class.java)
    }
}
