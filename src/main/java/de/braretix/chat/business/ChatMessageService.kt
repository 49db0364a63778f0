/*
 * Manages chat messages: it creates user and system messages, edits and deletes user messages,
 * pages through message history and handles per-profile reactions. Each mutating method validates
 * its input, persists through the repositories, moves the chat's sync date or updatedAt forward,
 * and registers an event with transactionUtils.afterCommit, so listeners only hear about committed
 * changes. Chat lifecycle events (creation, title or icon change, participant changes) come back
 * in through the listeners and become system messages via create. Reactions are paired with
 * removal records: adding one deletes its removal record and removing one saves it, so sync
 * queries can report both updated and removed reactions since a timestamp.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isImage
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isVideo
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.exception.ChatMessageAlreadyExistsException
import de.braretix.chat.exception.CitationDoesNotExistException
import de.braretix.chat.exception.CitationOfNonUserMessageException
import de.braretix.chat.exception.CrossChatCitationException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.LimitOffset
import de.braretix.chat.model.Offset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ReactionId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.ChatMessageSpecifications
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.PersonMentionRepository
import de.braretix.chat.persistence.RemovedMessageReactionForSyncRepository
import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.persistence.model.DbRemovedMessageReactionForSync
import de.braretix.chat.util.normalizeContentType
import de.braretix.chat.util.sortAsc
import de.braretix.chat.util.sortDesc
import de.braretix.chat.util.TransactionUtils

import jakarta.persistence.EntityManager

import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.data.domain.Page
import org.springframework.data.jpa.domain.Specification
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

@Service
class ChatMessageService(
    private val chatService: ChatService,
    private val chatReadDateService: ChatReadDateService,
    private val chatMessageRepository: ChatMessageRepository,
    private val personMentionRepository: PersonMentionRepository,
    private val chatRepository: ChatRepository,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val removedMessageReactionForSyncRepository: RemovedMessageReactionForSyncRepository,
    private val entityManager: EntityManager,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val driveService: DriveService,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    companion object {
        /**
         * MIME types that let an image attachment report a thumbnail; hasThumbnail compares the
         * attachment's type against this set only after normalizeContentType.
         */
        val IMAGE_FORMATS = setOf(
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/x-png",
            "image/tiff",
            "image/webp",
            "image/svg+xml",
        )
        /**
         * Every attachment that isVideo reports counts as having a thumbnail, while an image
         * counts only when its normalized MIME type is in IMAGE_FORMATS, so "image/png" yields
         * true and an image type outside the set yields false.
         */
        val ChatMessageAttachment.hasThumbnail: Boolean
            get() =
                (this.isVideo || (this.isImage && IMAGE_FORMATS.contains(this.mimeType.normalizeContentType())))
        /**
         * 5 * 60 = 300 seconds, the window after createdAt in which validatedForEdit still accepts
         * an edit.
         */
        const val EDIT_CHAT_MESSAGE_MAXIMUM_TIME_IN_SECONDS = 5 * 60L

        /**
         * Compared against the text length after CRLF has been turned into LF, so a line break
         * counts as one character.
         */
        private const val MAX_MESSAGE_LENGTH = 10_000

        /**
         * The when has no else branch, so the compiler sees exactly these three subtypes; a new
         * ChatMessage subtype stops this from compiling until it gets its own branch.
         */
        private fun ChatMessage.copy(
            updatedAt: Instant = this.updatedAt
        ): ChatMessage =
            when (this) {
                is UserMessage -> this.copy(updatedAt = updatedAt)
                is SystemMessage -> this.copy(updatedAt = updatedAt)
                is DeletedMessage -> this.copy(updatedAt = updatedAt)
            }

        /**
         * The chat check runs first, so a message from another chat is refused for the chat
         * mismatch even when it is not a UserMessage; both failures throw NotAllowedException.
         */
        private fun validatedForReaction(chatMessage: ChatMessage, chatId: ChatId): UserMessage =
            if (chatMessage.chatId != chatId) {
                throw NotAllowedException("ChatId $chatId does not match message.chatId ${chatMessage.chatId}")
            } else if (chatMessage !is UserMessage) {
                throw NotAllowedException("${chatMessage.id} does not belong to a UserMessage")
            } else {
                chatMessage
            }
    }

    /**
     * Saves the message, stamps updatedAt, notifies chatService, optionally marks the chat read
     * for the author, and queues ChatMessageCreatedEvent for after commit; the returned message
     * carries the new updatedAt.
     */
    @Transactional
    fun create(
        chatMessage: ChatMessage,
        files: List<MultipartFile> = emptyList(),
        shouldMarkChatAsRead: Boolean = false,
    ): ChatMessage {
        // Only user messages can carry files; a SystemMessage ignores files entirely, and any
        // other subtype, such as DeletedMessage, is rejected with ValidationException.
        val savedChatMessage = if (chatMessage is UserMessage) {
            when {
                files.isEmpty() -> createWithoutAttachments(chatMessage)
                else -> createWithAttachments(chatMessage, files)
            }
        } else if (chatMessage is SystemMessage) {
            createWithoutAttachments(chatMessage)
        } else {
            throw ValidationException("Cannot create non-user-non-system message")
        }
        // The fresh updatedAt is applied both to the returned copy and to the stored row through
        // updateUpdatedAt, so the caller, chatService and the database see the same value.
        val updatedChatMessage = savedChatMessage.copy(updatedAt = Instant.now(clock))
        chatMessageRepository.updateUpdatedAt(updatedChatMessage.id.value, updatedChatMessage.updatedAt)
        chatService.updateOnNewMessage(updatedChatMessage)

        // The read date is the new message's createdAt, so the author's own message never shows as
        // unread for them.
        if (shouldMarkChatAsRead) {
            chatReadDateService.markAsRead(chatMessage.chatId, chatMessage.author, savedChatMessage.createdAt)
        }

        // Deferred to after commit so listeners never see a message that could still be rolled
        // back.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(this, updatedChatMessage))
        }

        return updatedChatMessage
    }

    @Transactional
    fun edit(
        chatMessage: ChatMessage,
        newMessageText: String,
        newPersonMentions: List<PersonMention>,
        editor: ProfileId
    ): ChatMessage {
        if (chatMessage !is UserMessage) {
            throw ValidationException("Cannot edit message ${chatMessage.id} - is not a user message")
        }

        // A single clock read serves as both the message's editedAt and the chat's new sync date.
        val editedAt = Instant.now(clock)
        val editedChatMessage =
            UserMessage.withEditedMessage(chatMessage, newMessageText, newPersonMentions, editedAt)

        val dbPersonMentions =
            editedChatMessage.personMentions.map { PersonMention.toDbPersonMention(it, editedChatMessage) }
        // validatedForEdit runs before save, so an edit that is too late, by someone else or on an
        // attachment message throws before anything is written.
        val dbUpdatedChatMessage = chatMessageRepository.save(
            validatedForEdit(editedChatMessage, editor).toDbChatMessage(
                personMentions = dbPersonMentions,
            )
        )
        chatRepository.updateSyncDateByChatIds(setOf(dbUpdatedChatMessage.chatId), editedAt)
        // flush writes the pending changes and refresh reloads the row, so the returned message is
        // built from the stored state rather than from the object handed to save.
        entityManager.flush()
        entityManager.refresh(dbUpdatedChatMessage)
        val updatedChatMessage = DbChatMessage.toChatMessage(dbUpdatedChatMessage)

        if (updatedChatMessage !is UserMessage) {
            // this should never occur
            throw IllegalArgumentException("Repo returned non-user message after edit")
        }

        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                UserMessageUpdatedEvent(
                    this,
                    updatedChatMessage,
                    updatedChatMessage.chatId
                )
            )
        }
        return updatedChatMessage
    }

    /**
     * Only the author can delete; the row keeps its id but is replaced by a DeletedMessage, and
     * the drive files, person mentions and reactions of the original message are then removed.
     */
    @Transactional
    fun delete(chatMessageId: ChatMessageId, profileId: ProfileId): ChatMessage {
        val chatMessage = validatedMessageForDelete(chatMessageId, profileId)
        val savedChatMessage = chatMessageRepository.save(
            UserMessage.toDeletedMessage(chatMessage).toDbChatMessage()
        ).let(DbChatMessage::toChatMessage)

        // Moving the chat's sync date lets clients that sync by date pick up the deletion.
        chatRepository.updateSyncDateByChatIds(setOf(savedChatMessage.chatId.value), Instant.now(clock))

        // The chat is loaded inside the after-commit callback, so the event carries the chat as it
        // stands after the commit.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ChatMessageDeletedEvent(
                    this,
                    chatService.getById(savedChatMessage.chatId),
                    savedChatMessage.id,
                )
            )
        }
        // The original chatMessage, not the saved deleted version, still holds the attachments and
        // mentions, which is why the cleanup reads from it; drive files are deleted on behalf of
        // the author.
        if (chatMessage.attachments.isNotEmpty()) {
            driveService.deleteFiles(chatMessage.attachments.map { it.documentId }, chatMessage.author)
        }
        if (chatMessage.personMentions.isNotEmpty()) {
            personMentionRepository.deleteByChatMessageId(chatMessageId.value)
        }
        // Writes a removal record for each former reactor so that sync clients drop those
        // reactions.
        deleteReactions(chatMessageId)

        return savedChatMessage
    }

    /**
     * Returns an empty Optional for an unknown id; getById turns that into NotFoundException.
     */
    @Transactional
    fun findById(id: ChatMessageId) =
        chatMessageRepository.findById(id.value).map(DbChatMessage::toChatMessage)

    @Transactional
    fun getById(id: ChatMessageId) =
        findById(id).orElseThrow { NotFoundException("Chat message with id $id does not exist.") }

    /**
     * Ids with no stored message are simply missing from the resulting map, with no exception.
     */
    @Transactional
    fun findByIds(ids: Set<ChatMessageId>): Map<ChatMessageId, ChatMessage> =
        chatMessageRepository.findAllById(ids.map(ChatMessageId::value))
            .associate { ChatMessageId(it.id) to DbChatMessage.toChatMessage(it) }

    /**
     * The mapping to typed ids is applied lazily as the caller consumes the stream.
     */
    @Transactional
    fun streamAllUserMessageIds(): Stream<Pair<ChatId, ChatMessageId>> =
        chatMessageRepository.streamAllUserMessageIds()
            .map { (chatId: UUID, messageId: UUID) -> ChatId(chatId) to ChatMessageId(messageId) }

    /**
     * Without an offset, OLDER returns the newest messages of the chat and NEWER the oldest,
     * because only the sort direction differs.
     */
    @Transactional
    fun getMessages(
        chatId: ChatId,
        limit: Int,
        loadDirection: LoadDirection = LoadDirection.OLDER,
        attachmentFilter: AttachmentFilter? = null,
    ) = getMessagesWithSpecification(loadDirection, limit, chatId, attachmentFilter)

    @Transactional
    fun getMessagesStartingAtTimestamp(
        chatId: ChatId,
        limit: Int,
        loadDirection: LoadDirection = LoadDirection.OLDER,
        offsetTimestamp: Instant,
        attachmentFilter: AttachmentFilter? = null,
        includeOffsetMessage: Boolean,
    ): Page<ChatMessage> {
        // The direction picks the comparison and includeOffsetMessage picks whether it is
        // inclusive: OLDER with true gives createdAt <= offset, OLDER with false gives createdAt <
        // offset, and the NEWER cases give >= and > in the same way.
        val offsetTimestampSpec = if (loadDirection == LoadDirection.OLDER) {
            if (includeOffsetMessage) {
                ChatMessageSpecifications.createdBeforeOrAt(offsetTimestamp)
            } else {
                ChatMessageSpecifications.createdBefore(offsetTimestamp)
            }
        } else {
            if (includeOffsetMessage) {
                ChatMessageSpecifications.createdAfterOrAt(offsetTimestamp)
            } else {
                ChatMessageSpecifications.createdAfter(offsetTimestamp)
            }
        }
        return getMessagesWithSpecification(loadDirection, limit, chatId, attachmentFilter, offsetTimestampSpec)
    }

    private fun getMessagesWithSpecification(
        loadDirection: LoadDirection,
        limit: Int,
        chatId: ChatId,
        attachmentFilter: AttachmentFilter?,
        additionalSpecification: Specification<DbChatMessage>? = null
    ): Page<ChatMessage> {
        // Sorting descending for OLDER means the limit keeps the messages closest to the offset on
        // the older side; ascending for NEWER keeps the closest ones after it, so pages never skip
        // over messages next to the offset.
        val pageable = if (loadDirection == LoadDirection.OLDER) Offset.toPageable(
            LimitOffset(limit = limit),
            sortDesc("createdAt")
        )
        else Offset.toPageable(LimitOffset(limit = limit), sortAsc("createdAt"))

        // additionalSpecification is null when called from getMessages, which leaves only the chat
        // filter and the attachment filter.
        val specification = ChatMessageSpecifications.withChatId(chatId.value)
            .and(additionalSpecification)
            .and(ChatMessageSpecifications.withAttachments(attachmentFilter))

        return chatMessageRepository.findAll(specification, pageable).map(DbChatMessage::toChatMessage)
    }

    @Transactional
    fun getRecentMessages(chatIds: Collection<ChatId>, updatedSince: Instant?, limit: Int): Page<ChatMessage> {
        // A call with 1001 chat ids fails with IllegalArgumentException before any query runs.
        require(chatIds.size <= 1000) {
            "Got ${chatIds.size} chat IDs, but only 1000 are allowed " +
                "in a WHERE-IN-clause"
        }

        val specification = ChatMessageSpecifications.withChatIdIn(chatIds.map { it.value })
            .and(ChatMessageSpecifications.updatedAfter(updatedSince))
        // Newest first, so with limit 50 the result holds the 50 most recently created matching
        // messages.
        val pageable = Offset.toPageable(LimitOffset(limit = limit), sortDesc("createdAt"))
        return chatMessageRepository.findAll(specification, pageable).map { DbChatMessage.toChatMessage(it) }
    }

    /**
     * Converts the ids to canonical form once for both queries; the union removes duplicates, so a
     * profile that both wrote and reacted appears once.
     */
    fun findUpdatedAuthorsAndReactors(participantIds: Iterable<ParticipantId>, since: Instant) =
        participantIds.map { it.toCanonicalId() }.let { participantIds ->
            val updatedAuthors = chatMessageRepository.findUpdatedAuthorsByParticipantIds(participantIds, since)
                .mapTo(mutableSetOf(), ProfileId::fromCanonicalId)
            val updatedReactors = chatMessageRepository.findUpdatedReactorsByParticipantIds(participantIds, since)
                .mapTo(mutableSetOf(), ProfileId::fromCanonicalId)

            updatedAuthors.union(updatedReactors)
        }

    /**
     * Reactions are keyed by message and profile, as the DbReactionId used by deleteReaction
     * shows, so a profile holds at most one reaction per message and reacting again saves under
     * the same key.
     */
    @Transactional
    fun react(chatMessageId: ChatMessageId, chatId: ChatId, profileId: ProfileId, reaction: String) =
        validatedForReaction(getById(chatMessageId), chatId).let { message ->
            val dbReaction =
                chatMessageReactionRepository.save(
                    DbChatMessageReaction(chatMessageId.value, profileId.toCanonicalId(), reaction)
                )

            // Removes any earlier removal record for this key so sync does not report the reaction
            // as both removed and present.
            removedMessageReactionForSyncRepository
                .deleteById(DbReactionId(chatMessageId.value, profileId.toCanonicalId()))

            transactionUtils.afterCommit {
                applicationEventPublisher.publishEvent(UserMessageUpdatedEvent(this, message, chatId))
            }

            // Returns the reaction built from the saved row, not the message.
            DbChatMessageReaction.toChatMessageReaction(dbReaction)
        }

    /**
     * The validation matches react, so reactions can only be removed from user messages in the
     * given chat; the event carries the message as loaded before the change.
     */
    @Transactional
    fun deleteReaction(chatMessageId: ChatMessageId, chatId: ChatId, profileId: ProfileId) =
        validatedForReaction(getById(chatMessageId), chatId).let { message ->
            chatMessageReactionRepository.deleteById(DbReactionId(chatMessageId.value, profileId.toCanonicalId()))
            // This removal record is what getDeletedReactionIds later returns to sync clients.
            removedMessageReactionForSyncRepository
                .save(DbRemovedMessageReactionForSync(chatMessageId.value, profileId.toCanonicalId()))

            transactionUtils.afterCommit {
                applicationEventPublisher.publishEvent(UserMessageUpdatedEvent(this, message, chatId))
            }
        }

    /**
     * The reactors' profile ids are read before the bulk delete, because after it they could no
     * longer be found; each of them then gets its own removal record.
     */
    @Transactional
    fun deleteReactions(chatMessageId: ChatMessageId) {
        val reactionProfileIds = chatMessageReactionRepository.findProfileIdsByMessageId(chatMessageId.value)

        chatMessageReactionRepository.deleteByMessageIds(listOf(chatMessageId.value))

        reactionProfileIds.forEach { profileId ->
            removedMessageReactionForSyncRepository
                .save(DbRemovedMessageReactionForSync(chatMessageId.value, profileId.profileId))
        }
    }

    /**
     * Uses one query for all messages; every requested id appears as a key, and messages without
     * reactions map to an empty list.
     */
    fun getReactions(messageIds: Iterable<ChatMessageId>) =
        chatMessageReactionRepository.findByMessageIds(messageIds.map(ChatMessageId::value)).let { reactions ->
            messageIds.associateWith { messageId ->
                reactions
                    .getOrDefault(messageId.value, listOf())
                    .map(DbChatMessageReaction::toChatMessageReaction)
            }
        }

    /**
     * Returns the reactions changed after updatedSince that concern the given participants; the
     * matching removals come from getDeletedReactionIds.
     */
    fun getUpdatedReactions(participantIds: Iterable<ParticipantId>, updatedSince: Instant) =
        chatMessageReactionRepository.findByUpdatedAtGreaterThanAndParticipantIds(
            participantIds.map(ParticipantId::toCanonicalId),
            updatedSince
        )
            .map(DbChatMessageReaction::toChatMessageReaction)

    /**
     * Collected into a set, so a removal reported twice yields one ReactionId.
     */
    fun getDeletedReactionIds(participantIds: Iterable<ParticipantId>, updatedSince: Instant) =
        removedMessageReactionForSyncRepository.findByUpdatedAtGreaterThanAndParticipantIds(
            participantIds.map { it.toCanonicalId() },
            updatedSince
        )
            .mapTo(mutableSetOf(), ReactionId::toReactionId)

    /**
     * Only changes between two multi-user chats count; a title change and an icon change each
     * create their own system message, so changing both produces two messages.
     */
    @EventListener
    fun onChatInfoChangedEvent(chatUpdatedEvent: ChatUpdatedEvent) {
        val oldChat = chatUpdatedEvent.oldChat
        val newChat = chatUpdatedEvent.newChat

        if (newChat is MultiUserChat && oldChat is MultiUserChat) {
            if (oldChat.title != newChat.title) {
                create(
                    SystemMessage(
                        ChatMessageId.generate(),
                        oldChat.id,
                        ChatMessagePayload.ChatTitleChanged(oldChat.title, newChat.title),
                        chatUpdatedEvent.updater,
                        Instant.now(),
                        Instant.now(),
                    )
                )
            }

            if (oldChat.iconId != newChat.iconId) {
                create(
                    SystemMessage(
                        ChatMessageId.generate(),
                        oldChat.id,
                        ChatMessagePayload.ChatIconChanged,
                        chatUpdatedEvent.updater,
                        Instant.now(),
                        Instant.now(),
                    )
                )
            }
        }
    }

    /**
     * Only multi-user chats get a creation system message, carrying the initial title and the
     * creator as author.
     */
    @EventListener
    fun onChatCreatedEvent(chatCreatedEvent: ChatCreatedEvent) {
        val chat = chatCreatedEvent.chat
        if (chat is MultiUserChat) {
            create(
                SystemMessage(
                    ChatMessageId.generate(),
                    chatCreatedEvent.chatId,
                    ChatMessagePayload.ChatCreated(chat.title),
                    chatCreatedEvent.creator,
                    Instant.now(),
                    Instant.now(),
                )
            )
        }
    }

    /**
     * Nothing is written unless the event asks for a system message; removals are handled before
     * additions, so when both occur the removal message is created first.
     */
    @EventListener
    fun onChatParticipantsChangedEvent(chatParticipantsChangedEvent: ChatParticipantsChangedEvent) {
        if (chatParticipantsChangedEvent.withSystemMessage) {
            if (chatParticipantsChangedEvent.participantsRemoved.isNotEmpty()) {
                sendSystemMessageForRemovedParticipants(chatParticipantsChangedEvent)
            }
            if (chatParticipantsChangedEvent.participantsAdded.isNotEmpty()) {
                sendSystemMessageForAddedParticipants(chatParticipantsChangedEvent)
            }
        }
    }

    /**
     * An event without an updater is treated as a participant being deleted, not removed by
     * someone.
     */
    private fun sendSystemMessageForRemovedParticipants(chatParticipantsChangedEvent: ChatParticipantsChangedEvent) {
        if (chatParticipantsChangedEvent.updater == null) {
            handleDeletedParticipants(chatParticipantsChangedEvent)
        } else {
            // Profiles removed directly but not effectively removed remain reachable through a
            // user group; for example, removed {A, B, G} with effective removals {A} yields {B}.
            val removedProfileIdsStayingInUserGroups = chatParticipantsChangedEvent.participantsRemoved
                .filterIsInstance<ProfileId>()
                .toSet()
                .minus(chatParticipantsChangedEvent.effectiveProfileIdsRemoved)

            create(
                SystemMessage(
                    ChatMessageId.generate(),
                    chatParticipantsChangedEvent.chatId,
                    ChatMessagePayload.RemovedFromChat(
                        chatParticipantsChangedEvent.participantsRemoved,
                        removedProfileIdsStayingInUserGroups,
                    ),
                    chatParticipantsChangedEvent.updater,
                    Instant.now(),
                    Instant.now(),
                )
            )
        }
    }

    /**
     * Additions made when a chat is created get no separate message, since onChatCreatedEvent
     * already posts one, and additions without an updater get none either.
     */
    private fun sendSystemMessageForAddedParticipants(chatParticipantsChangedEvent: ChatParticipantsChangedEvent) {
        if (chatParticipantsChangedEvent.updater != null && !chatParticipantsChangedEvent.isNewChat) {
            create(
                SystemMessage(
                    ChatMessageId.generate(),
                    chatParticipantsChangedEvent.chatId,
                    ChatMessagePayload.AddedToChat(chatParticipantsChangedEvent.participantsAdded),
                    chatParticipantsChangedEvent.updater,
                    Instant.now(),
                    Instant.now(),
                )
            )
        }
    }

    /**
     * Only user messages carry person mentions; a SystemMessage is saved with an empty mention
     * list.
     */
    private fun createWithoutAttachments(chatMessage: ChatMessage): ChatMessage {
        val dbPersonMentions = (chatMessage as? UserMessage)?.personMentions?.map {
            PersonMention.toDbPersonMention(it, chatMessage)
        } ?: emptyList()

        return chatMessageRepository.save(
            chatMessage.validatedForCreate().toDbChatMessage(
                personMentions = dbPersonMentions,
            )
        ).let(DbChatMessage::toChatMessage)
    }

    /**
     * An attachment message must have a null text and exactly one file; the database row is saved
     * inside the uploadFiles callback, after the upload has produced the drive attachments it
     * references.
     */
    private fun createWithAttachments(
        chatMessage: UserMessage,
        files: List<MultipartFile>,
    ): ChatMessage {
        if (chatMessage.message != null) {
            throw ValidationException("Message text must be null")
        }
        if (files.size > 1) {
            throw ValidationException("Only one attachment may be uploaded at a time")
        }
        return driveService.uploadFiles(
            files,
            chatMessage.chatId.toPermissionItemId(),
            chatMessage.author,
        ) { driveAttachments ->
            val attachments = driveAttachments.map { DriveAttachment.toDbChatMessageAttachment(it, chatMessage) }
            chatMessageRepository.save(
                chatMessage.validatedForCreate(attachments).toDbChatMessage(
                    attachments = attachments,
                )
            ).let(DbChatMessage::toChatMessage)
        }
    }

    /**
     * A deletion message is only written when exactly one participant is removed; with two or
     * more, nothing is posted, and the message is authored by ProfileId.DELETED_USER.
     */
    private fun handleDeletedParticipants(chatParticipantsChangedEvent: ChatParticipantsChangedEvent) {
        if (chatParticipantsChangedEvent.participantsRemoved.size == 1) {
            when (val removedParticipant = chatParticipantsChangedEvent.participantsRemoved.first()) {
                is ProfileId -> create(
                    SystemMessage(
                        ChatMessageId.generate(),
                        chatParticipantsChangedEvent.chatId,
                        ChatMessagePayload.PersonDeleted(removedParticipant),
                        ProfileId.DELETED_USER,
                        Instant.now(),
                        Instant.now(),
                    )
                )

                is UserGroupId -> create(
                    SystemMessage(
                        ChatMessageId.generate(),
                        chatParticipantsChangedEvent.chatId,
                        ChatMessagePayload.UserGroupDeleted(removedParticipant),
                        ProfileId.DELETED_USER,
                        Instant.now(),
                        Instant.now(),
                    )
                )
            }
        }
    }

    /**
     * User messages go through content validation first; then any message whose id already exists
     * fails with ChatMessageAlreadyExistsException, so a repeated create is refused rather than
     * overwriting the existing row.
     */
    private fun <T : ChatMessage> T.validatedForCreate(
        attachments: List<DbChatMessageAttachment> = listOf(),
    ): T {
        if (this is UserMessage) {
            this.validate(attachments)
        }
        if (chatMessageRepository.existsById(this.id.value)) {
            throw ChatMessageAlreadyExistsException(
                this.id,
                "Chat message with id ${this.id} already exists."
            )
        }
        return this
    }

    /**
     * Checks run in this order: no attachments, same author, within the time window, then content
     * rules with no attachments, so the edited text itself must not be empty.
     */
    private fun validatedForEdit(message: UserMessage, editor: ProfileId): UserMessage {
        if (message.attachments.isNotEmpty()) {
            throw ValidationException("Cannot edit message ${message.id} - has ${message.attachments.size} attachments")
        }
        if (message.author != editor) {
            throw NotAllowedException("$editor is not the original author of the message ${message.id}")
        }
        // The limit is inclusive: a message created at second 0 can still be edited at second 300,
        // but at second 301 the 300-second mark is before editedAt and the edit is refused with
        // EDIT_MESSAGE_TIMEFRAME_ELAPSED.
        if (message.createdAt.plusSeconds(EDIT_CHAT_MESSAGE_MAXIMUM_TIME_IN_SECONDS).isBefore(message.editedAt)) {
            throw ValidationException(
                "Message ${message.id} is older than the maximum edit timeframe of $EDIT_CHAT_MESSAGE_MAXIMUM_TIME_IN_SECONDS seconds",
                "EDIT_MESSAGE_TIMEFRAME_ELAPSED",
            )
        }
        message.validate(emptyList())
        return message
    }

    /**
     * Text that is null or empty is only allowed with at least one attachment; for the length
     * check, "a\r\nb" counts as 3 characters.
     */
    fun UserMessage.validate(attachments: List<DbChatMessageAttachment>) {
        if (this.message.isNullOrEmpty() && attachments.isEmpty()) {
            throw ValidationException("User message with neither text nor attachments is not allowed.")
        }
        if (this.message != null && this.message.replace("\r\n", "\n").length > MAX_MESSAGE_LENGTH) {
            throw ValidationException(
                "User message to large. Only $MAX_MESSAGE_LENGTH characters allowed.",
                "TEXT_MESSAGE_TOO_LARGE"
            )
        }

        checkNoDuplicateMentions()

        validateCitation()
    }

    /**
     * The cited message must exist, belong to the same chat and be a user message; each failure
     * has its own exception type.
     */
    fun UserMessage.validateCitation() {
        val citedMessageId = this.citedMessageId
        if (citedMessageId == null) {
            return
        }
        val citedMessage = chatMessageRepository.findById(citedMessageId.value).orElseThrow {
            CitationDoesNotExistException("Non-existent message cannot be cited.")
        }
        if (citedMessage.chatId != this.chatId.value) {
            throw CrossChatCitationException("Message from a different chat cannot be cited.")
        }
        if (DbChatMessage.toChatMessage(citedMessage) !is UserMessage) {
            throw CitationOfNonUserMessageException("Can only cite user messages.")
        }
    }

    /**
     * The fold builds the set of profiles seen so far, so mentions of A, B, A throw on the third
     * element, naming A.
     */
    fun UserMessage.checkNoDuplicateMentions() {
        this.personMentions.fold(mutableSetOf<ProfileId>()) { profiles, pmd ->
            if (profiles.contains(pmd.profileId)) {
                throw ValidationException(
                    "Mention Metadata should contain each profile only once. " +
                            "${pmd.profileId} was present multiple times."
                )
            }
            profiles.apply { this.add(pmd.profileId) }
        }
    }

    /**
     * A missing message, a non-user message and a message by another author all end in the same
     * ValidationException; the filter ensures only a UserMessage reaches the cast.
     */
    private fun validatedMessageForDelete(chatMessageId: ChatMessageId, profileId: ProfileId): UserMessage {
        return findById(chatMessageId)
            .filter { chatMessage: ChatMessage -> chatMessage is UserMessage && chatMessage.author == profileId }
            .orElseThrow { ValidationException("ChatMessage with id $chatMessageId could not be deleted") } as UserMessage
    }
}
