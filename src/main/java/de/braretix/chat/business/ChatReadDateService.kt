package de.braretix.chat.business

import de.braretix.chat.business.model.ChatReadDate
import de.braretix.chat.business.model.ChatReadDateAndCount
import de.braretix.chat.business.model.UserChatUnreadCount
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatProfileId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.model.DbChatReadDate
import de.braretix.chat.persistence.model.DbChatReadDate.Companion.toChatReadDate
import de.braretix.chat.persistence.model.DbChatReadDateId
import de.braretix.chat.util.TransactionUtils
import java.time.Instant
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Per profile and chat read state: read date, marked-as-unread flag, unread counts and mentions.
 */
@Service
class ChatReadDateService(
    private val chatReadDateRepository: ChatReadDateRepository,
    private val userGroupService: UserGroupService,
    private val chatSettingsService: ChatSettingsService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
) {

    @Transactional
    fun markAsRead(chatId: ChatId, profileId: ProfileId, readDate: Instant): ChatReadDate {
        val existing = chatReadDateRepository.findById(DbChatReadDateId(chatId, profileId)).orElse(null)
        val saved = chatReadDateRepository.save(
            DbChatReadDate(
                chatId = chatId.value,
                profileId = profileId.value,
                readDate = maxOf(readDate, existing?.readDate ?: readDate),
                markedAsUnread = false,
            )
        )
        // The event is handed to afterCommit instead of being published inside the transaction.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsReadEvent(this, chatId, profileId))
        }
        return saved.toChatReadDate()
    }

    @Transactional
    fun markAsUnread(chatId: ChatId, profileId: ProfileId) {
        val existing = chatReadDateRepository.findById(DbChatReadDateId(chatId, profileId)).orElse(null)
        chatReadDateRepository.save(
            DbChatReadDate(
                chatId = chatId.value,
                profileId = profileId.value,
                readDate = existing?.readDate ?: Instant.EPOCH,
                markedAsUnread = true,
            )
        )
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsUnreadEvent(this, chatId, profileId))
        }
    }

    /**
     * Null when no row exists for this chat and profile.
     */
    fun getReadDate(profileId: ProfileId, chatId: ChatId): Instant? =
        chatReadDateRepository.findById(DbChatReadDateId(chatId, profileId)).map { it.readDate }.orElse(null)

    /**
     * Pairs without a row are absent from the result.
     */
    fun getChatReadDates(chatProfileIds: Set<ChatProfileId>): Map<ChatProfileId, Instant> =
        chatReadDateRepository.findAllById(chatProfileIds.map { DbChatReadDateId(it.chatId, it.profileId) })
            .associate { ChatProfileId(ChatId(it.chatId), ProfileId(it.profileId)) to it.readDate }

    /**
     * The Long sum over all chats is narrowed with toInt, which wraps above Int.MAX_VALUE.
     */
    fun getUnreadMessageCount(chatIds: Set<ChatId>, profile: ProfileId): Int =
        chatReadDateRepository
            .countUnreadMessagesByChatIds(chatIds.map { it.value }, profile.value, profile.toCanonicalId())
            .values
            .sum()
            .toInt()

    /**
     * Every requested chat gets an entry. Without data, readDate is null, the count is 0 and both
     * flags are false.
     */
    fun getReadData(profile: ProfileId, chatIds: Set<ChatId>): Map<ChatId, ChatReadDateAndCount> {
        val chatUuids = chatIds.map { it.value }
        val readDates = chatReadDateRepository.findByProfileIdAndChatIds(profile.value, chatUuids)
        val unreadCounts =
            chatReadDateRepository.countUnreadMessagesByChatIds(chatUuids, profile.value, profile.toCanonicalId())
        val mentionedIn =
            chatReadDateRepository.findChatIdsWithUnreadMentions(chatUuids, profile.value, profile.toCanonicalId())
        return chatIds.associateWith { chatId ->
            ChatReadDateAndCount(
                readDate = readDates[chatId.value]?.readDate,
                unreadCount = unreadCounts[chatId.value] ?: 0,
                markedAsUnread = readDates[chatId.value]?.markedAsUnread ?: false,
                amIMentioned = chatId.value in mentionedIn,
            )
        }
    }

    /**
     * Chats reached through any of the profile's user groups count as well. Only chats returned by
     * the count query or marked as unread appear. Muted defaults to false when a chat has no
     * settings.
     */
    fun getUnreadCountsForUsers(profileIds: Set<ProfileId>): Map<ProfileId, List<UserChatUnreadCount>> =
        profileIds.associateWith { profileId ->
            val participantIds = (userGroupService.getUserGroupIdsByProfileId(profileId) + profileId)
                .map { it.toCanonicalId() }
            val unreadCounts = chatReadDateRepository
                .countUnreadMessagesByParticipantIds(participantIds, profileId.value, profileId.toCanonicalId())
                .toMap()
            val markedAsUnread = chatReadDateRepository
                .findMarkedAsUnreadByParticipantIds(profileId.value, participantIds)
                .map { it.chatId }
                .toSet()
            val chatIds = (unreadCounts.keys + markedAsUnread).mapTo(mutableSetOf(), ::ChatId)
            val settings = chatSettingsService.getSettings(profileId, chatIds)
            chatIds.map { chatId ->
                UserChatUnreadCount(
                    chatId = chatId,
                    unreadCount = unreadCounts[chatId.value] ?: 0,
                    markedAsUnread = chatId.value in markedAsUnread,
                    muted = settings[chatId]?.muted ?: false,
                )
            }
        }

    fun findChatIdsWithUpdatedReadDateSince(
        participantIds: Set<ParticipantId>,
        since: Instant,
        profileId: ProfileId,
    ): Set<ChatId> =
        chatReadDateRepository
            .findChatIdsWithReadDateAfter(profileId.value, participantIds.map { it.toCanonicalId() }, since)
            .map(::ChatId)
            .toSet()

    companion object {
        // Counts chats with unread messages or the unread mark. Muted chats are skipped unless
        // includeMuted. Example: (3 unread), (0, marked), (0, unmarked) -> 2.
        fun Map<ProfileId, List<UserChatUnreadCount>>.toUnreadChatCounts(
            includeMuted: Boolean,
        ): Map<ProfileId, Long> = mapValues { (_, counts) ->
            counts.count { (includeMuted || !it.muted) && (it.unreadCount > 0 || it.markedAsUnread) }.toLong()
        }

        // Sums unread messages; the unread mark adds nothing here. Example: 3 plus a muted 5 with
        // includeMuted false -> 3.
        fun Map<ProfileId, List<UserChatUnreadCount>>.toUnreadMessageCounts(
            includeMuted: Boolean,
        ): Map<ProfileId, Long> = mapValues { (_, counts) ->
            counts.filter { includeMuted || !it.muted }.sumOf { it.unreadCount }
        }
    }
}
