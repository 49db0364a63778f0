/*
 * Maps chat messages between the business model and one JPA table, where every kind of message
 * shares a row and the stored messageType decides which business subtype is built. toChatMessage
 * turns an entity into a UserMessage, SystemMessage or DeletedMessage, and toDbChatMessage goes
 * the other way. Attachments and person mentions are child entities owned through cascade and
 * orphan removal and are loaded lazily, so reading them may need an open persistence context. The
 * audit timestamps live in DbAuditModel and are copied outside the constructor.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import de.braretix.chat.serializer.ChatMessagePayloadConverter
import jakarta.persistence.CascadeType
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * Holds any message kind in one row, so columns a kind does not use stay null or empty; the
 * payload is written and read through ChatMessagePayloadConverter.
 */
@Entity
@Table(name = "ChatMessage")
data class DbChatMessage(
    @Id
    var id: UUID,
    var chatId: UUID,
    var message: String?,
    @Enumerated(EnumType.STRING)
    var messageType: ChatMessageType,
    var author: String,
    @Convert(converter = ChatMessagePayloadConverter::class)
    var payload: ChatMessagePayload?,
    @OneToMany(
        targetEntity = DbChatMessageAttachment::class,
        mappedBy = "chatMessage",
        fetch = FetchType.LAZY,
        orphanRemoval = true,
        cascade = [CascadeType.ALL]
    )
    var attachments: List<DbChatMessageAttachment>,
    @OneToMany(
        targetEntity = DbPersonMention::class,
        mappedBy = "chatMessage",
        fetch = FetchType.LAZY,
        orphanRemoval = true,
        cascade = [CascadeType.ALL]
    )
    var personMentions: List<DbPersonMention>,
    var citedMessageId: UUID?,
    var editedAt: Instant?,
) : DbAuditModel() {
    companion object {
        /**
         * Fails with IllegalStateException when createdAt or updatedAt is null, so an entity whose
         * audit fields were never filled cannot be read back.
         */
        fun toChatMessage(m: DbChatMessage): ChatMessage = with(m) { when (this.messageType) {
            // Only this branch reads the lazy attachment and mention collections, mapping each
            // child through its own companion converter.
            ChatMessageType.USER_MESSAGE -> UserMessage(
                id = ChatMessageId(id),
                chatId = ChatId(chatId),
                message = message,
                attachments = this.attachments.map(DbChatMessageAttachment.Companion::toChatMessageAttachment),
                personMentions = this.personMentions.map(DbPersonMention.Companion::toPersonMention),
                citedMessageId = citedMessageId?.let(::ChatMessageId),
                author = ProfileId.fromCanonicalId(author),
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
                editedAt = editedAt,
            )

            // A system row must carry a payload, or checkNotNull throws; any stored message text,
            // attachments or citation are ignored.
            ChatMessageType.SYSTEM_MESSAGE -> SystemMessage(
                id = ChatMessageId(id),
                chatId = ChatId(chatId),
                payload = checkNotNull(payload),
                author = ProfileId.fromCanonicalId(author),
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt)
            )

            // Keeps only identity, author and timestamps; every content column of the row is
            // ignored.
            ChatMessageType.DELETED_MESSAGE -> DeletedMessage(
                id = ChatMessageId(id),
                chatId = ChatId(chatId),
                author = ProfileId.fromCanonicalId(author),
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
        } }

        /**
         * The child entities are passed in rather than built from the message, and they default to
         * empty lists. A UserMessage keeps both lists, a SystemMessage keeps the given attachments
         * but drops the mentions, and a DeletedMessage drops both.
         */
        fun ChatMessage.toDbChatMessage(
            attachments: List<DbChatMessageAttachment> = emptyList(),
            personMentions: List<DbPersonMention> = emptyList(),
        ) = when (this) {
            is UserMessage -> DbChatMessage(
                id = id.value,
                chatId = chatId.value,
                message = message,
                messageType = ChatMessageType.USER_MESSAGE,
                author = author.toCanonicalId(),
                payload = null,
                attachments = attachments,
                personMentions = personMentions,
                citedMessageId = citedMessageId?.value,
                editedAt = editedAt,
            ).apply {
                // The timestamps are not constructor parameters, so they are set afterwards. The
                // label makes the right side read the business message, since a bare createdAt
                // would refer to the new entity.
                createdAt = this@toDbChatMessage.createdAt
                updatedAt = this@toDbChatMessage.updatedAt
            }

            is SystemMessage -> DbChatMessage(
                id = id.value,
                chatId = chatId.value,
                message = null,
                messageType = ChatMessageType.SYSTEM_MESSAGE,
                author = author.toCanonicalId(),
                payload = payload,
                attachments = attachments,
                personMentions = emptyList(),
                citedMessageId = null,
                editedAt = null,
            ).apply {
                createdAt = this@toDbChatMessage.createdAt
                updatedAt = this@toDbChatMessage.updatedAt
            }

            is DeletedMessage -> DbChatMessage(
                id = id.value,
                chatId = chatId.value,
                message = null,
                messageType = ChatMessageType.DELETED_MESSAGE,
                author = author.toCanonicalId(),
                payload = null,
                attachments = emptyList(),
                personMentions = emptyList(),
                citedMessageId = null,
                editedAt = null,
            ).apply {
                createdAt = this@toDbChatMessage.createdAt
                updatedAt = this@toDbChatMessage.updatedAt
            }
        }

        /**
         * The constants are stored by name through EnumType.STRING, so renaming one stops existing
         * rows from loading, while reordering them has no effect.
         */
        enum class ChatMessageType {
            USER_MESSAGE, SYSTEM_MESSAGE, DELETED_MESSAGE
        }
    }
}
