/*
 * Publishes search-index update requests to a Kafka topic. Each record is keyed by a chat's
 * canonical id, and its value is a JSON set of ids to reindex. Spring application events for chat,
 * participant, profile and message changes each map to one or more sends, while reindexChatCore
 * replays every chat id and every user-message id in bulk. All paths end in the two send
 * overloads, so every record has the same shape. A chat is indexed by sending its own id as the
 * search id.
 */
package de.braretix.chat.kafka.search

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.kafka.KafkaObjectMapper
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.SearchId
import de.braretix.chat.util.chunked
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatCoreSearchUpdateIndexProducer(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService
) {

    @Transactional(readOnly = true)
    fun reindexChatCore() {
        val start = System.currentTimeMillis()
        LOG.info("Start to fill the index kafka topic with chatIds...")
        var chatCount = 0
        // use closes the chat-id stream at the end. peek counts each id as forEach pulls it
        // through indexChat.
        chatService.streamAllIds().use { chatIds ->
            chatIds.peek { chatCount++ }.forEach(this::indexChat)
            LOG.info("Filling chatIds into index kafka topic finished. Start to fill the index kafka topic with chatMessageIds...")
            var messageCount = 0
            // Each chunk of (chatId, messageId) pairs is split by chat. A chunk holding 600 ids of
            // chat A and 400 of chat B yields two records, with sets of 600 and 400 ids. A chat
            // spanning two chunks gets one record per chunk.
            chatMessageService.streamAllUserMessageIds()
                .chunked(1000)
                .forEach {
                    it.groupBy { it.first }
                        .map { (chatId, messageIds) -> chatId to messageIds.map { it.second } }
                        .forEach { (chatId, messageIds) -> send(chatId, messageIds.toSet()) }
                    LOG.info("${it.size} chatMessageIds was written into index kafka topic...")
                    // Adds the chunk size, so this counts message ids read, not records sent.
                    messageCount += it.size
                }
            LOG.info(
                "Filling chatMessageIds into index kafka topic finished.\n$chatCount chatIds was written into index kafka topic.\n$messageCount chatMessageIds was written into index kafka topic.\nFilling kafka topic took ${System.currentTimeMillis() - start} ms."
            )
        }
    }

    @EventListener
    internal fun handleChatCreated(evt: ChatCreatedEvent) {
        // Only multi-user chats are indexed on creation; other chat kinds send nothing here.
        if (evt.chat is MultiUserChat) {
            indexChat(evt.chatId)
        }
    }

    @EventListener
    internal fun handleChatUpdated(evt: ChatUpdatedEvent) {
        indexChat(evt.chatId)
    }

    @EventListener
    internal fun handleChatsDeleted(evt: ChatsDeletedEvent) {
        // Each deleted chat gets the same record shape as an update; the record carries no
        // deletion marker.
        evt.chatIds.forEach(::indexChat)
    }

    @EventListener
    internal fun handleChatParticipantsChanged(evt: ChatParticipantsChangedEvent) {
        indexChat(evt.chatId)
    }

    @EventListener
    internal fun handleProfileUpdated(evt: ProfileUpdatedEvent) {
        // A profile change reindexes each one-on-one chat found for that profile id, one record
        // per chat.
        chatParticipantService.findOneOnOneChatIdsByProfileId(evt.profileId)
            .forEach(::indexChat)
    }

    @EventListener
    internal fun handleChatMessageCreatedEvent(evt: ChatMessageCreatedEvent) {
        // Only UserMessage instances are indexed; other ChatMessage kinds are ignored.
        if (evt.chatMessage is UserMessage) {
            indexMessage(evt.chatMessage)
        }
    }

    @EventListener
    internal fun handleChatMessageDeletedEvent(evt: ChatMessageDeletedEvent) {
        // Deleted and updated messages are sent by id alone, keyed by their chat, without loading
        // the message.
        send(evt.chat.id, evt.chatMessageId)
    }

    @EventListener
    internal fun handleUserMessageUpdatedEvent(evt: UserMessageUpdatedEvent) {
        send(evt.chatId, evt.chatMessage.id)
    }

    /**
     * The chat id serves as both record key and sole search id. Chat X yields key
     * X.toCanonicalId() and a one-element set containing X.
     */
    fun indexChat(chatId: ChatId) {
        send(chatId, chatId)
    }

    private fun indexMessage(message: ChatMessage) {
        send(message.chatId, message.id)
    }

    private fun send(chatId: ChatId, searchId: SearchId) {
        send(chatId, setOf(searchId))
    }

    /**
     * Keying by chatId.toCanonicalId() puts every record for one chat under the same key. The
     * value is the id set serialized as JSON text by KafkaObjectMapper.
     */
    private fun send(chatId: ChatId, searchIds: Set<SearchId>) {
        kafkaProducer.send(ProducerRecord(TOPIC, chatId.toCanonicalId(), KafkaObjectMapper.writeValueAsString(searchIds)))
    }

    companion object {
        const val TOPIC = "just.chat-service.search.chat.updateIndex"
        private val LOG = LoggerFactory.getLogger(ChatCoreSearchUpdateIndexProducer::class.java)
    }
}
