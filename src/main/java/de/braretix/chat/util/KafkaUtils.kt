/*
 * Drops Kafka records that failed deserialization, logging each one with the exception read from
 * its header.
 */
package de.braretix.chat.util

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.serializer.SerializationUtils

private val LOG = LoggerFactory.getLogger("de.braretix.chat.util.KafkaUtils")
private val LOG_ACCESSOR = LogAccessor("de.braretix.chat.util.KafkaUtils")
/**
 * Headers that Spring Kafka's SerializationUtils uses to carry key and value deserialization
 * exceptions.
 */
private val ERROR_HEADERS =
  listOf(SerializationUtils.KEY_DESERIALIZER_EXCEPTION_HEADER, SerializationUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER)

/**
 * Checks the key header before the value header, so for each record only the first one found is
 * logged; the good records keep their order.
 */
fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> =
  filter { record ->
    val errorHeader = ERROR_HEADERS.firstOrNull { record.headers().lastHeader(it) != null }
    if (errorHeader != null) {
      LOG.error(
        "Skipping record of topic ${record.topic()}, partition ${record.partition()}, offset ${record.offset()}: it could not be deserialized",
        SerializationUtils.getExceptionFromHeader(record, errorHeader, LOG_ACCESSOR),
      )
    }
    errorHeader == null
  }
