// Stands in for the platform's Kafka client library: the producer the services send their records with.
package de.braretix.kafka.client

import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.support.SendResult
import java.util.concurrent.CompletableFuture

class KafkaCleaningProducer<K, V>(
    private val kafkaTemplate: KafkaTemplate<K, V>,
) {
    fun send(record: ProducerRecord<K, V>): CompletableFuture<SendResult<K, V>> = kafkaTemplate.send(record)
}
