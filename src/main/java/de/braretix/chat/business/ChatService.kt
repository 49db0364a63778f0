/*
 * Manages the life of chats: creating them (optionally with an uploaded icon), changing the title
 * and icon of multi-user chats, soft deletion and restoration, bookkeeping when a message arrives,
 * and several read queries. Each write runs in one Spring transaction across chatRepository, the
 * permission service and the participant service. Events are handed to
 * transactionUtils.afterCommit callbacks instead of being published inline. A deletion is a row in
 * the deletion repository, not a removed chat, and findByIds and getById hide every chat with such
 * a row, so any caller built on them treats deleted chats as absent.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.Offset
import de.braretix.chat.model.Offset.Companion.toPageable
import de.braretix.chat.model.PageOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.persistence.ChatMessageAttachmentSpecifications
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.model.DbChat.Companion.toChat
import de.braretix.chat.persistence.model.DbChat.Companion.toDbChat
import de.braretix.chat.persistence.model.DbChatDeletion
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.sortDesc
import java.time.Clock
import java.time.Instant
import java.util.stream.Stream
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

@Service
class ChatService(
    private val chatRepository: ChatRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
    private val chatParticipantService: ChatParticipantService,
    private val permissionService: PermissionService,
    private val userGroupService: UserGroupService,
    private val driveService: DriveService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    /**
     * Rejects an existing id, saves the chat, registers its permission item and sets the first
     * participants with isNewChat = true. The event and the return value carry the chat as read
     * back from the saved entity, not the argument.
     */
    @Transactional
    @Throws(ValidationException::class)
    fun createChat(
        chat: Chat,
        participants: Map<ParticipantId, PermissionType>,
        editor: ProfileId,
    ): Chat {
        // A duplicate id fails here, before anything is written.
        if (chatRepository.existsById(chat.id.value)) {
            throw ValidationException("Chat with id ${chat.id} already exists.")
        }
        val createdChat = chatRepository.save(chat.toDbChat()).toChat()
        permissionService.addPermissionItemForNewChat(createdChat.id, createdChat.tenantId)
        chatParticipantService.setParticipants(createdChat.id, participants, editor, isNewChat = true)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatCreatedEvent(this, createdChat, editor))
        }
        return createdChat
    }

    /**
     * Uploads the icon under the chat's permission item id first. Inside the callback, single()
     * demands exactly one attachment and throws otherwise. That document's id becomes iconId of
     * the chat passed to createChat.
     */
    @Transactional
    @Throws(ValidationException::class)
    fun createChatWithIcon(
        chat: MultiUserChat,
        participants: Map<ParticipantId, PermissionType>,
        editor: ProfileId,
        icon: MultipartFile,
    ): Chat = driveService.uploadFiles(listOf(icon), chat.id.toPermissionItemId(), editor) { attachments ->
        createChat(chat.copy(iconId = attachments.single().documentId), participants, editor)
    }

    /**
     * Only multi-user chats can be retitled. updateMultiUserChat rejects any other kind with
     * ValidationException.
     */
    @Transactional
    @Throws(ValidationException::class)
    fun updateUserGroupChatTitle(chatId: ChatId, title: String, editor: ProfileId): Chat =
        updateMultiUserChat(chatId, editor) { it.copy(title = title) }

    /**
     * Uploads the new icon, then swaps it in. Because the new document id differs from the old
     * one, updateMultiUserChat deletes the previous icon file.
     */
    @Transactional
    @Throws(ValidationException::class)
    fun updateChatIcon(chatId: ChatId, icon: MultipartFile, editor: ProfileId): Chat =
        driveService.uploadFiles(listOf(icon), chatId.toPermissionItemId(), editor) { attachments ->
            updateMultiUserChat(chatId, editor) { it.copy(iconId = attachments.single().documentId) }
        }

    /**
     * Setting iconId to null makes updateMultiUserChat delete the old icon file, if there was one.
     */
    @Transactional
    @Throws(ValidationException::class)
    fun deleteChatIcon(chatId: ChatId, editor: ProfileId): Chat =
        updateMultiUserChat(chatId, editor) { it.copy(iconId = null) }

    /**
     * Soft delete. getById runs first, so an unknown or already deleted chat fails with
     * NotFoundException before anything is written. A deletion row records the editor and the
     * time, and the participants moved to the deleted set are passed into
     * ChatMarkedForDeletionEvent.
     */
    @Transactional
    fun delete(chatId: ChatId, editor: ProfileId) {
        val chat = getById(chatId)
        chatDeletionRepository.save(
            DbChatDeletion(chatId = chatId.value, deletedBy = editor.toCanonicalId(), createdAt = clock.instant()),
        )
        val participants = chatParticipantService.moveParticipantsToDeleted(chatId, editor)
        // Permission removal sits in the after-commit callback together with both events. By
        // contrast, restoreChat re-adds the permission item inside the transaction body.
        transactionUtils.afterCommit {
            permissionService.removePermissionsForDeletedChat(chatId)
            applicationEventPublisher.publishEvent(ChatMarkedForDeletionEvent(this, chat, editor, participants))
            applicationEventPublisher.publishEvent(ChatsDeletedEvent(this, setOf(chatId)))
        }
    }

    /**
     * Reverses delete. It needs an existing deletion row, removes it, re-registers the permission
     * item, moves the participants back and bumps the sync date to now. Unlike the other writes,
     * it publishes no event.
     */
    @Transactional
    fun restoreChat(chatId: ChatId, editor: ProfileId) {
        if (!chatDeletionRepository.existsById(chatId.value)) {
            throw NotFoundException("No deleted chat with id $chatId exists.")
        }
        // Reads the repository directly rather than calling getById, because getById would hide
        // this chat while its deletion row still exists.
        val chat = chatRepository.findById(chatId.value).orElseThrow {
            NotFoundException("Chat with id $chatId does not exist.")
        }
        chatDeletionRepository.deleteById(chatId.value)
        permissionService.addPermissionItemForNewChat(chatId, TenantId(chat.tenantId))
        chatParticipantService.moveParticipantsFromDeleted(chatId, editor)
        chatRepository.updateSyncDateByChatIds(setOf(chatId.value), clock.instant())
    }

    /**
     * Points the chat at the new message. sortDate takes the message's createdAt, which is what
     * getRecentChats orders by, and syncDate takes its updatedAt. The values are overwritten
     * without comparing them to the current ones, and deletion rows are not checked.
     */
    @Transactional
    fun updateOnNewMessage(message: ChatMessage) {
        val chat = chatRepository.findById(message.chatId.value).orElseThrow {
            NotFoundException("Chat with id ${message.chatId} does not exist.")
        }
        chat.lastMessageId = message.id.value
        chat.sortDate = message.createdAt
        chat.syncDate = message.updatedAt
        chatRepository.save(chat)
    }

    /**
     * Built on findByIds, so a soft-deleted chat throws the same NotFoundException as a missing
     * one.
     */
    fun getById(chatId: ChatId): Chat =
        findByIds(setOf(chatId))[chatId] ?: throw NotFoundException("Chat with id $chatId does not exist.")

    /**
     * Loads the deletion rows for the requested ids and drops those chats, and ids absent from
     * chatRepository get no map entry. Example: for ids {A, B, C} where only A and B are stored
     * and B has a deletion row, the result holds only A.
     */
    fun findByIds(chatIds: Set<ChatId>): Map<ChatId, Chat> {
        val ids = chatIds.map { it.value }
        val deletedIds = chatDeletionRepository.findByChatIds(ids).mapTo(mutableSetOf()) { it.chatId }
        return chatRepository.findAllById(ids)
            .filter { it.id !in deletedIds }
            .map { it.toChat() }
            .associateBy { it.id }
    }

    /**
     * Maps the repository's raw ids without any deletion filter, unlike findByIds.
     */
    fun streamAllIds(): Stream<ChatId> = chatRepository.streamAllIds().map(::ChatId)

    /**
     * Matches chats where the profile takes part directly or through any of its user groups, and
     * sorts them by sortDate with the newest first.
     */
    fun getRecentChats(profileId: ProfileId, tenantId: TenantId, pageOffset: Offset): Page<Chat> =
        chatRepository.findByTenantIdAndParticipantIds(
            tenantId.value,
            participantIdsOf(profileId),
            pageOffset.toPageable(sortDesc("sortDate")),
        ).map { it.toChat() }

    /**
     * Uses the same participant matching as getRecentChats, unpaged and returning ids only.
     */
    fun findIdsOfProfile(profileId: ProfileId, tenantId: TenantId): Set<ChatId> =
        chatRepository.findIdsByTenantIdAndParticipantIds(tenantId.value, participantIdsOf(profileId))
            .mapTo(mutableSetOf(), ::ChatId)

    /**
     * Takes the participant ids as given. Unlike findIdsOfProfile, it does not expand a profile
     * into its user groups.
     */
    fun findIdsByUpdatedSyncDate(participantIds: Set<ParticipantId>, since: Instant): Set<ChatId> =
        chatRepository.findIdsByParticipantIdsAndSyncDateAfter(participantIds.map { it.toCanonicalId() }, since)
            .mapTo(mutableSetOf(), ::ChatId)

    fun findOneOnOneIdsWithUpdatedPartnerProfile(profileId: ProfileId, since: Instant): Set<ChatId> =
        chatRepository.findOneOnOneIdsWithPartnerProfileUpdatedAfter(profileId.toCanonicalId(), since)
            .mapTo(mutableSetOf(), ::ChatId)

    /**
     * Both criteria are joined with and(), so an attachment must belong to the chat and pass the
     * type filter. No sort is passed to toPageable here.
     */
    fun findAttachmentsForChat(
        chatId: ChatId,
        pageOffset: PageOffset,
        attachmentFilter: AttachmentFilter,
    ): Page<ChatMessageAttachment> =
        chatMessageAttachmentRepository.findAll(
            ChatMessageAttachmentSpecifications.withChatId(chatId.value)
                .and(ChatMessageAttachmentSpecifications.withAttachmentType(attachmentFilter)),
            pageOffset.toPageable(),
        ).map { DbChatMessageAttachment.toChatMessageAttachment(it) }

    /**
     * The shared path for title and icon edits. It loads through getById, so deleted chats fail
     * with NotFoundException, and rejects chats that are not multi-user. It applies update, stamps
     * updatedAt and syncDate with the same instant, saves, and queues ChatUpdatedEvent with the
     * old and new state.
     */
    private fun updateMultiUserChat(
        chatId: ChatId,
        editor: ProfileId,
        update: (MultiUserChat) -> MultiUserChat,
    ): Chat {
        val oldChat = getById(chatId) as? MultiUserChat
            ?: throw ValidationException("Chat $chatId is not a multi user chat.")
        val now = clock.instant()
        val newChat = chatRepository.save(update(oldChat).copy(updatedAt = now, syncDate = now).toDbChat()).toChat()
        val oldIconId = oldChat.iconId
        // The old icon file is deleted only when one existed and the saved chat now points
        // elsewhere. Saving the same iconId again keeps the file.
        if (oldIconId != null && oldIconId != (newChat as MultiUserChat).iconId) {
            driveService.deleteFiles(listOf(oldIconId), editor)
        }
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatUpdatedEvent(this, oldChat, newChat, editor))
        }
        return newChat
    }

    /**
     * The canonical ids of every user group the profile belongs to, followed by the profile's own
     * id.
     */
    private fun participantIdsOf(profileId: ProfileId): List<String> =
        (userGroupService.getUserGroupIdsByProfileId(profileId) + profileId).map { it.toCanonicalId() }
}
