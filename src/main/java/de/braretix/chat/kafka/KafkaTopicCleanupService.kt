/*
 * Deletes a fixed list of obsolete Kafka topics once the Spring application reports it is ready. A
 * short-lived admin client, built only from the bootstrap-servers setting, first lists the
 * cluster's topics. It keeps those named in TOPICS_TO_CLEANUP and deletes them, waiting at most
 * LISTING_TIMEOUT seconds for each step. Interrupted, execution and timeout failures are only
 * logged, and the method returns without retrying.
 */
package de.braretix.chat.kafka

import org.apache.kafka.clients.admin.KafkaAdminClient
import org.apache.kafka.clients.admin.TopicListing
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Service
class KafkaTopicCleanupService(
    @Value("\${spring.kafka.bootstrap-servers:localhost:9092}")
    private val bootstrapServers: String
) {
    @EventListener(ApplicationReadyEvent::class)
    fun deleteOldTopics() {
        val config: Map<String, String> = mapOf("bootstrap.servers" to bootstrapServers)

        try {
            KafkaAdminClient.create(config).use { adminClient ->
                val topics = adminClient.listTopics()
                // Blocks up to 10 seconds for the listing. Only names present both in the cluster
                // and in TOPICS_TO_CLEANUP survive, so a topic that is already gone is never
                // passed to deleteTopics.
                val existingTopics = topics.listings().get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    .stream()
                    .map(TopicListing::name)
                    .filter(TOPICS_TO_CLEANUP::contains)
                    .toList()

                // Skips the delete call when nothing matches, for example on a cluster where
                // neither old topic exists.
                if (existingTopics.isNotEmpty()) {
                    LOG.info("Will delete the following old topics: $existingTopics")
                    // all() completes only once every listed topic is deleted. This wait reuses
                    // the same 10-second constant as the listing.
                    adminClient.deleteTopics(existingTopics).all().get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    LOG.info("Topics deleted successfully")
                }
            }
        } catch (e: InterruptedException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: ExecutionException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: TimeoutException) {
            LOG.error("Error when trying to delete old topic", e)
        }
    }

    companion object {

        private const val LISTING_TIMEOUT: Int = 10

        /**
         * Exact topic names are matched. Any other topic, including a similarly named one, is left
         * untouched.
         */
        private val TOPICS_TO_CLEANUP = listOf(
            "just.connect.pubSub.operations",
            "just.chat-service.search.common.updateIndex"
        )

        private val LOG = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)
    }
}
