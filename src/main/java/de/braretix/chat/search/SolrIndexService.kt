/*
 * Keeps the Solr "chat" core in step with chats and user messages, driven by lists of search ids
 * read from a Kafka topic. Each batch of records is parsed into ChatId and ChatMessageId values,
 * which are loaded through the business services. Ids that no longer resolve are removed from the
 * index, and ids that do resolve are rebuilt as Solr documents and added. A full reindex empties
 * the core on a background thread and has the producer refill the topic, so the listener then
 * rebuilds every document. Solr writes try one batch call first and fall back to per-item calls,
 * except on I/O failures, which propagate; SolrCore counters feed the gauges.
 */
package de.braretix.chat.search

import com.fasterxml.jackson.module.kotlin.readValue
import com.google.common.annotations.VisibleForTesting
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.kafka.KafkaObjectMapper
import de.braretix.chat.kafka.search.ChatCoreSearchUpdateIndexProducer
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchId
import de.braretix.chat.util.filterAndLogDeserializationErrors
import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.common.SolrInputDocument
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import java.io.IOException
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Supplier
import kotlin.concurrent.thread

@Service
class SolrIndexService(
        @Qualifier("chatCoreLeaderSolrClient")
        private val chatCoreLeaderSolrClient: SolrClient,
        private val chatService: ChatService,
        private val chatParticipantService: ChatParticipantService,
        private val chatMessageService: ChatMessageService,
        private val profileService: ProfileService,
        private val chatCoreSearchUpdateIndexProducer: ChatCoreSearchUpdateIndexProducer,
        meterRegistry: MeterRegistry
) {
    /**
     * Bundles the leader client with its gauges; it is internal so tests can read the counters.
     */
    @VisibleForTesting
    internal val chatSolrCore = SolrCore("chat", chatCoreLeaderSolrClient, meterRegistry)

    /**
     * Holds the last reindex thread; its liveness is the only guard against starting a second
     * reindex.
     */
    private var chatCoreReindexThread: Thread? = null

    /**
     * The instance lock makes the alive check and the thread start one atomic step, so two
     * concurrent calls cannot both start a reindex.
     */
    @Synchronized
    fun reindexChatCore() {
        if (isReindexingChatCore()) {
            LOG.info("Skip reindexing chat core, since a reindexing process is still alive...")
            return
        }

        // Runs asynchronously, so the caller returns at once while the wipe and the topic refill
        // continue in the background.
        chatCoreReindexThread = thread {
            LOG.info("Start reindexing chat core...")
            // The core is emptied before the topic is refilled; documents then reappear only as
            // the listener consumes the new records.
            chatCoreLeaderSolrClient.deleteByQuery("*:*")
            LOG.info("All Solr documents in chat core deleted. Start to fill the index kafka topic...")
            chatCoreSearchUpdateIndexProducer.reindexChatCore()
            LOG.info("Filling chat core index kafka topic finished...")
            LOG.info("Reindexing chat core action done. All reindexing task was written to solr index kafka topic...")
        }
    }

    @KafkaListener(
            id = "chatCoreSearchUpdateIndexConsumer",
            containerFactory = "chatCoreSearchUpdateIndexConsumerFactory",
            topics = [ChatCoreSearchUpdateIndexProducer.TOPIC], idIsGroup = false
    )
    /**
     * Records that fail deserialization are filtered out and logged, and each remaining value
     * yields a list of ids; the lists are flattened into one batch.
     */
    internal fun onIndexChatCore(records: ConsumerRecords<String, String>) {
        indexChatCore(
                records
                        .filterAndLogDeserializationErrors()
                        .mapNotNull { toSearchIds(it) }
                        .flatten())
    }

    private fun indexChatCore(searchIds: List<SearchId>) {
        if (searchIds.isEmpty()) {
            return
        }

        // Converting to sets removes duplicate ids within a batch, so each chat or message is
        // loaded and written once.
        val chatIds = searchIds.filterIsInstance<ChatId>().toSet()
        val chatMessageIds = searchIds.filterIsInstance<ChatMessageId>().toSet()

        val chats = chatService.findByIds(chatIds)
        val chatParticipants = chatParticipantService.findByChatIds(chats.keys)
        val chatPartners = loadOneOnOneChatPartners(chats, chatParticipants)
        // A requested chat id missing from the findByIds result is treated as deleted; for
        // example, requesting {c1, c2} and getting only c1 back deletes c2.
        val chatIdsToDeleted = chatIds - chats.keys


        val userMessages = loadUserMessages(chatMessageIds)
        // An id is deleted from the index when its message is not found or is not a UserMessage,
        // because loadUserMessages keeps only user messages.
        val messageIdsToDeleted = chatMessageIds - userMessages.keys

        val chatSolrInputDocs = chats.values.map { chat ->
            chat.toChatCoreSolrDocument(chatPartners[chat.id],
                    chatParticipants.getOrDefault(chat.id, emptyList()));
        }
        val messageSolrInputDocs = toSolrInputDocuments(userMessages.values)

        // Deletion by document id removes the vanished chat documents and message documents
        // themselves.
        deleteSolrDocuments(chatSolrCore, chatIdsToDeleted.map { it.toCanonicalId() } + messageIdsToDeleted.map { it.toCanonicalId() })
        // Message documents carry chat_id too, so this also removes every indexed message of a
        // vanished chat.
        deleteByChatIds(chatSolrCore, chatIdsToDeleted)
        // Adds run after both deletions, so a message that still loads is written back even if its
        // chat vanished in the same batch.
        addSolrDocuments(chatSolrCore, chatSolrInputDocs + messageSolrInputDocs)

        LOG.debug(
                "Index Summary: " +
                        "\nIndexed documents: ${chatSolrInputDocs.size + messageSolrInputDocs.size}" +
                        "\nChats documents: ${chatSolrInputDocs.size}" +
                        "\nmessages documents: ${messageSolrInputDocs.size}" +
                        "\ndeleted documents: ${chatIdsToDeleted.size}")
    }


    private fun toSolrInputDocuments(userMessages: Iterable<UserMessage>) = userMessages.map { it.toChatCoreSolrDocument() }

    private fun loadUserMessages(chatMessageIds: Set<ChatMessageId>): Map<ChatMessageId, UserMessage> {
        val messages = chatMessageService.findByIds(chatMessageIds)

        // Messages of any other subtype are dropped here, which makes them count as deleted in
        // indexChatCore.
        return messages.mapNotNull { (messageId, message) -> if (message is UserMessage) messageId to message else null }.toMap()
    }

    /**
     * Builds, per one-on-one chat, the list of participant profiles used for its title; multi-user
     * chats get no entry.
     */
    private fun loadOneOnOneChatPartners(chats: Map<ChatId, Chat>, chatParticipants: Map<ChatId, List<ChatParticipant>>): Map<ChatId, List<Profile>> {
        val oneOnOneChatIds = chats.values.filterIsInstance<OneOnOneChat>().map { it.id }.toSet()
        val oneOnOneChatPartnerIds = oneOnOneChatIds
                .mapNotNull { chatParticipants[it] }
                .flatMap { it }
                .map { it.participantId }
                .filterIsInstance<ProfileId>()
                .toSet()

        // Participants whose id is not a ProfileId are never looked up, so the profile lookup
        // below misses them and mapNotNull drops them.
        val profilesById = profileService.findByIds(oneOnOneChatPartnerIds)
        return oneOnOneChatIds.associateWith { chatId ->
            (chatParticipants.getOrDefault(chatId, emptyList()))
                    .mapNotNull { profilesById[it.participantId] }
        }
    }

    /**
     * Adds a batch in one call and counts all of it as successful; an empty list makes no Solr
     * call.
     */
    private fun addSolrDocuments(core: SolrCore, documents: List<SolrInputDocument>) {
        if (documents.isEmpty()) {
            return
        }

        try {
            core.client.add(documents)
            core.successfulIndexedDocumentCount.addAndGet(documents.size.toLong())
        } catch (e: SolrServerException) {
            // An IOException cause means Solr could not be reached, so the error propagates out of
            // the listener; any other server error is treated as a per-document problem and
            // retried one by one.
            if (e.cause !is IOException) {
                LOG.warn("Batch adding of ${documents.size} documents for solr core ${core.coreName} failed. Try to add documents individually.", e)
                addSolrDocumentsIndividually(core, documents)
            } else {
                throw e
            }
        }
    }

    /**
     * Adds each document separately so that one bad document only increments the failure counter
     * instead of losing the whole batch.
     */
    private fun addSolrDocumentsIndividually(core: SolrCore, documents: List<SolrInputDocument>) {
        for (document in documents) {
            try {
                core.client.add(document)
                core.successfulIndexedDocumentCount.incrementAndGet()
            } catch (e: SolrServerException) {
                if (e.cause !is IOException) {
                    LOG.error("Failed to index solr document for ${document.get("id")?.value} in solr core ${core.coreName}", e)
                    core.failedIndexedDocumentCount.incrementAndGet()
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Successful deletions are added to the same successful-count gauge as additions.
     */
    private fun deleteSolrDocuments(core: SolrCore, ids: List<String>) {
        if (ids.isEmpty()) {
            return
        }

        try {
            core.client.deleteById(ids)
            core.successfulIndexedDocumentCount.addAndGet(ids.size.toLong())
        } catch (e: SolrServerException) {
            if (e.cause !is IOException) {
                LOG.warn("Batch deletion of ${ids.size} documents for solr core ${core.coreName} failed. Try to delete documents individually.", e)
                deleteSolrDocumentsIndividually(core, ids)
            } else {
                throw e
            }
        }
    }

    /**
     * Builds OR queries over chat_id in chunks of 20 ids; for example, 45 ids give three queries
     * covering 20, 20 and 5 ids.
     */
    private fun deleteByChatIds(core: SolrCore, chatIds: Set<ChatId>) {
        if (chatIds.isEmpty()) {
            return
        }

        chatIds
                .map { it.toCanonicalId() }
                .chunked(20)
                .forEach {
                    try {
                        LOG.info("Delete from ${core.coreName} core by chat_id = $it")
                        // A non-I/O failure skips only the current chunk and is not counted; the
                        // remaining chunks still run.
                        core.client.deleteByQuery(it.joinToString(separator = " OR ", transform = { "chat_id:$it" }))
                    } catch (e: SolrServerException) {
                        if (e.cause !is IOException) {
                            LOG.warn("Failed to delete by chatIds = $it for for solr core ${core.coreName}. Deletion will be skipped!", e)
                        } else {
                            throw e
                        }
                    }
                }
    }

    /**
     * Deletes ids one at a time, counting each success or non-I/O failure, and rethrows I/O
     * failures just as the batch path does.
     */
    private fun deleteSolrDocumentsIndividually(core: SolrCore, ids: List<String>) {
        for (id in ids) {
            try {
                core.client.deleteById(id)
                core.successfulIndexedDocumentCount.incrementAndGet()
            } catch (e: SolrServerException) {
                if (e.cause !is IOException) {
                    LOG.error("Failed to delete solr document $id from solr core ${core.coreName}", e)
                    core.failedIndexedDocumentCount.incrementAndGet()
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * False when no reindex has been started yet or when the last thread has finished.
     */
    private fun isReindexingChatCore(): Boolean {
        return chatCoreReindexThread?.isAlive ?: false
    }

    /**
     * The record value is read as a JSON list of search ids; any parse error is logged and yields
     * an empty list, so one bad record does not fail its batch.
     */
    private fun toSearchIds(record: ConsumerRecord<String, String>): List<SearchId> {
        return try {
            KafkaObjectMapper.readValue(record.value())
        } catch (e: Throwable) {
            LOG.warn("Failed to parse record[key=${record.key()}, value=${record.value()}] to search id. We will skip this record.", e)

            emptyList()
        }
    }

    /**
     * The counters are atomic because they are updated on the listener thread and read by the
     * gauge suppliers.
     */
    class SolrCore(
            val coreName: String,
            val client: SolrClient,
            meterRegistry: MeterRegistry
    ) {
        val successfulIndexedDocumentCount = AtomicLong(0)
        val failedIndexedDocumentCount = AtomicLong(0)

        /**
         * The gauge names contain the core name, and each description embeds the instant the core
         * was constructed, since the counts start from zero at that point.
         */
        init {
            Gauge.builder("just.chat-service.search.index.$coreName.successfulIndexedDocuments", Supplier { successfulIndexedDocumentCount.get() })
                    .description("Count of successfully indexed documents since ${Instant.now()}")
                    .baseUnit("Document")
                    .register(meterRegistry)
            Gauge.builder("just.chat-service.search.index.$coreName.failedIndexedDocuments", Supplier { failedIndexedDocumentCount.get() })
                    .description("Count of failed indexed documents since ${Instant.now()}")
                    .baseUnit("Document")
                    .register(meterRegistry)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIndexService::class.java)

        /**
         * Chat and message documents share the id and chat_id fields; the type field, "CHAT" or
         * "MESSAGE", tells them apart.
         */
        private fun Chat.toChatCoreSolrDocument(oneOnOneChatPartners: List<Profile>?, chatParticipants: List<ChatParticipant>): SolrInputDocument {
            val document = SolrInputDocument()
            document.setField("id", this.id.toCanonicalId())
            document.setField("chat_id", this.id.toCanonicalId())
            document.setField("type", "CHAT")
            document.setField("title", getTitle(oneOnOneChatPartners))
            document.setField("chat_type", ChatType.getType(this).name)
            document.setField("create_date", java.util.Date.from(this.createdAt))
            document.setField("modify_date", java.util.Date.from(this.updatedAt))
            // True once the chat has recorded a last message id.
            document.setField("has_messages", this.lastMessageId != null)

            // Each participant id is converted with toRole and stored as its string form in the
            // multi-valued participants field.
            val participants = chatParticipants
                    .map { it.participantId }
                    .map { it.toRole() }
                    .map { it.toString() }
            document.setField("participants", participants)

            return document
        }

        /**
         * A one-on-one title joins the partner names sorted alphabetically with ", "; for example,
         * partners Ben and Anna give "Anna, Ben", and a chat with no partner entry gets an empty
         * title.
         */
        private fun Chat.getTitle(oneOnOneChatPartners: List<Profile>?): String {
            return when (this) {
                is MultiUserChat -> this.title
                is OneOnOneChat -> oneOnOneChatPartners
                        .orEmpty()
                        .sortedBy { it.name }
                        .joinToString { it.name }
            }
        }

        /**
         * Message text is indexed with mentions translated by
         * UserMessage.getMessageWithTranslatedMentions, and the author is stored by canonical id.
         */
        private fun UserMessage.toChatCoreSolrDocument(): SolrInputDocument {
            val document = SolrInputDocument()
            document.setField("id", this.id.toCanonicalId())
            document.setField("type", "MESSAGE")
            document.setField("chat_id", this.chatId.toCanonicalId())
            document.setField("message", UserMessage.getMessageWithTranslatedMentions(this))
            // Only file names of attachments that are neither image, video nor audio are indexed.
            document.setField("attachments", this.attachments
                    .filterNot { ChatMessageAttachment.isImage(it) || ChatMessageAttachment.isVideo(it) || ChatMessageAttachment.isAudio(it) }
                    .map { it.fileName })
            document.setField("author_id", this.author.toCanonicalId())
            document.setField("create_date", java.util.Date.from(this.createdAt))
            document.setField("modify_date", java.util.Date.from(this.updatedAt))

            return document
        }
    }
}
