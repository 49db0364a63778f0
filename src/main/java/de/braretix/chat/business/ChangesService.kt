/*
 * Builds the data set a chat client synchronizes for one user in one tenant, either a full
 * snapshot or only what changed since a given instant. getChanges turns the query into a one-shot
 * command object, and execute assembles a Changes value from that command's lazy properties. Those
 * properties depend on one another (chats feed participants and messages, which feed profiles and
 * groups), so each backing query runs at most once per call, in whatever order the first access
 * demands. The companion's caps limit full snapshots to the most recent chats and bound message
 * lists.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.business.model.ChangeQuery.Companion.includeUncertain
import de.braretix.chat.business.model.Changes
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.LimitOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ReactionId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.mapNotNullToSet
import de.braretix.chat.util.mapToSet
import de.braretix.chat.util.union

import java.time.Instant

import org.springframework.stereotype.Service

@Service
class ChangesService(
    private val chatService: ChatService,
    private val chatMessageService: ChatMessageService,
    private val chatParticipantService: ChatParticipantService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val chatSettingsService: ChatSettingsService,
    private val chatReadDateService: ChatReadDateService,
) {

    /**
     * A new command is built for every call, so cached lazy results never leak between requests or
     * users. includeUncertain is read through the extension imported from ChangeQuery's companion.
     */
    fun getChanges(query: ChangeQuery, profileId: ProfileId, tenantId: TenantId): Changes {
        val command = when (query) {
            is ChangeQuery.All -> FullChangesCommand(currentUserId = profileId, currentTenantId = tenantId)
            is ChangeQuery.Changed -> IncrementalChangesCommand(
                currentUserId = profileId,
                currentTenantId = tenantId,
                since = query.since,
                includeUncertain = query.includeUncertain,
            )
        }

        return command.execute()
    }


    /**
     * Computes the delta since the given instant. Every property is computed on first access and
     * then cached for the rest of this command's life.
     */
    private inner class IncrementalChangesCommand(
        private val currentUserId: ProfileId,
        private val currentTenantId: TenantId,
        private val since: Instant,
        private val includeUncertain: Boolean,
    ) : ChangesCommand {

        /**
         * The profile of the current user and its user groups
         */
        private val currentUserParticipantIds: Set<ParticipantId> by lazy {
            // Adds the user's own profile id to the ids of their groups. Many queries below filter
            // by this set, so chats reached only through a group membership are included too.
            userGroupService.getUserGroupIdsByProfileId(currentUserId) + currentUserId
        }

        /**
         * chats the current user is newly participating in
         */
        private val joinedChatIds: Set<ChatId> by lazy {
            chatParticipantService.findChatsWithProfileAdded(currentUserId, since)
        }

        /**
         * chats the current user has been removed from
         */
        private val leftChatIds: Set<ChatId> by lazy {
            chatParticipantService.findChatsWithProfileRemoved(currentUserId, since)
        }

        /**
         * chats the current user has been removed from and is no longer participating in
         */
        private val notParticipatingAnymoreChatIds: Set<ChatId> by lazy {
            // Example: leftChatIds {A, B} and current chats {B, C} give {A}. B was left and
            // rejoined, so it stays in updatedChats rather than being reported as left.
            val currentChatIds = chatService.findIdsOfProfile(currentUserId, currentTenantId)
            leftChatIds - currentChatIds
        }

        private val participantsInUpdatedChats: List<ChatParticipant> by lazy {
            // Reading this first resolves updatedChatIds and therefore updatedChats, so
            // participants are only loaded for chats that were actually found.
            chatParticipantService.findAllByChatId(updatedChatIds)
        }

        private val participantsInJoinedChats: List<ChatParticipant> by lazy {
            // Filters in memory instead of querying again. The result holds every participant of
            // chats joined since the instant, not only participants who changed.
            participantsInUpdatedChats.filter { participant -> joinedChatIds.contains(participant.chatId) }
        }

        /**
         * all the chats that have been updated in some way (even chats left)
         */
        private val updatedChats: List<Chat> by lazy {
            // Merges four sources: chats joined, chats left but still participating, chats whose
            // sync date changed for any of the user's participant ids, chats whose read date
            // changed, and one-on-one chats whose partner profile changed. Ids with no stored chat
            // simply drop out, because findAllById keeps only found values.
            chatService.findAllById(
                union(
                    (joinedChatIds + leftChatIds) - notParticipatingAnymoreChatIds,
                    chatService.findIdsByUpdatedSyncDate(currentUserParticipantIds, since),
                    chatReadDateService.findChatIdsWithUpdatedReadDateSince(
                        currentUserParticipantIds,
                        since,
                        currentUserId,
                    ),
                    chatService.findOneOnOneIdsWithUpdatedPartnerProfile(currentUserId, since),
                )
            )
        }

        private val updatedChatIds: Set<ChatId> by lazy {
            // Taken from the loaded chats, not from the requested ids, so messages and
            // participants follow what really exists.
            updatedChats.mapToSet { it.id }
        }

        private val updatedMessages: List<ChatMessage> by lazy {
            // Only messages updated since the instant, capped at MAX_MESSAGES_IN_CHANGES.
            chatMessageService.getMessages(updatedChatIds, since)
        }

        private val updatedCitedMessages: List<ChatMessage> by lazy {
            // Example: updated messages m1 and m2, where m2 cites m1 and m1 cites m9. Only m9 is
            // fetched, because m1 is already part of the batch.
            chatMessageService.findByIds(getCitedMessageIds(updatedMessages) - updatedMessages.ids).values.toList()
        }

        /**
         * reactions updated or added since the given instant
         */
        private val updatedReactions: List<ChatMessageReaction> by lazy {
            chatMessageService.getUpdatedReactions(currentUserParticipantIds, since)
        }

        /**
         * IDs of reactions deleted since the given instant
         */
        private val deletedReactions: Set<ReactionId> by lazy {
            chatMessageService.getDeletedReactionIds(currentUserParticipantIds, since)
        }

        private val updatedChatSettings: List<ChatSettings> by lazy {
            // Only the ids of joined chats are passed as chatIds, together with the since filter,
            // not every updated chat.
            chatSettingsService.findUpdatedAndSpecificSettings(
                profileId = currentUserId,
                chatIds = joinedChatIds,
                updatedSince = since,
            )
        }

        private val updatedProfiles: List<Profile> by lazy {
            // All participants of joined chats count as new, whatever their own update time.
            val newProfileIds = getProfileIds(participantsInJoinedChats)

            val knownProfileIds = getProfileIds(participantsInUpdatedChats)

            // Authors and reactors who already participate in an updated chat are skipped here. If
            // their profile changed, they arrive through updatedProfileIds or
            // updatedAuthorAndReactorIds instead.
            val newAuthorIds = (getAuthorIds(updatedMessages) + getAuthorIds(updatedCitedMessages)) -
                    knownProfileIds
            val newReactorIds = getReactorIds(updatedReactions) - knownProfileIds

            val updatedProfileIds = chatParticipantService.findUpdatedDirectParticipants(
                currentUserParticipantIds,
                since
            )

            val updatedAuthorAndReactorIds = chatMessageService.findUpdatedAuthorsAndReactors(
                currentUserParticipantIds,
                since
            )

            // The user's own profile is added only when updatedAt is strictly after since. takeIf
            // yields null otherwise, and listOfNotNull drops it.
            listOfNotNull(profileService.getById(currentUserId).takeIf { it.updatedAt > since }) +
                    profileService.findAllById(
                        union(
                            newProfileIds,
                            newAuthorIds,
                            newReactorIds,
                            updatedProfileIds,
                            updatedAuthorAndReactorIds,
                        )
                    )
        }

        private val updatedUserGroups: List<UserGroup> by lazy {
            val newUserGroupIds = getUserGroupIds(participantsInJoinedChats)
            val updatedUserGroupIds = chatParticipantService.findUpdatedGroupParticipants(
                currentUserParticipantIds,
                since
            )

            val allUserGroupId = when {
                // The all-users group is looked up only when the caller asked for uncertain data.
                // A tenant without such a group yields null, and setOfNotNull then removes it.
                includeUncertain -> userGroupService.findAllUsersGroup(currentTenantId)?.id
                else -> null

            }

            userGroupService.findAllById(newUserGroupIds + updatedUserGroupIds + setOfNotNull(allUserGroupId))
        }

        /**
         * Unlike the full command, this one reports left chats and the ids of deleted reactions.
         */
        override fun execute(): Changes = Changes(
            chats = updatedChats,
            messages = updatedMessages,
            citedMessages = updatedCitedMessages,
            reactions = updatedReactions,
            profiles = updatedProfiles,
            userGroups = updatedUserGroups,
            chatSettings = updatedChatSettings,
            leftChats = notParticipatingAnymoreChatIds,
            deletedReactions = deletedReactions,
        )
    }

    /**
     * Loads a complete snapshot bounded by the companion caps. leftChats is always empty, since
     * there is no earlier state to compare against.
     */
    private inner class FullChangesCommand(
        private val currentUserId: ProfileId,
        private val currentTenantId: TenantId,
    ) : ChangesCommand {
        private val chats: List<Chat> by lazy {
            // Only up to MAX_CHATS_IN_CHANGES of the user's most recent chats are loaded (limit
            // 500, default offset), so older chats are absent from a full snapshot.
            chatService.getChats(currentUserId, currentTenantId)
        }

        private val chatIds: Set<ChatId> by lazy {
            chats.mapToSet { it.id }
        }

        private val participantsInChats: List<ChatParticipant> by lazy {
            chatParticipantService.findAllByChatId(chatIds)
        }

        private val messages: List<ChatMessage> by lazy {
            // No since instant is passed, so updatedSince is null, and the result is the recent
            // messages of these chats up to the message cap.
            chatMessageService.getMessages(chatIds)
        }

        /**
         * all quoted messages for messages in this block, provide context for quotes if not included in the changes
         */
        private val citedMessages: List<ChatMessage> by lazy {
            chatMessageService.findByIds(getCitedMessageIds(messages) - messages.ids).values.toList()
        }

        private val reactions: List<ChatMessageReaction> by lazy {
            // Fetches reactions of every loaded message; the per-message map values are flattened
            // into one list.
            chatMessageService.getReactions(messages.ids).values.flatten()
        }

        private val profiles: List<Profile> by lazy {
            val participantIds = getProfileIds(participantsInChats)
            val authorIds = getAuthorIds(messages) + getAuthorIds(citedMessages) +
                    getReactorIds(reactions)

            // currentUserId is added explicitly, so the user's own profile is requested even when
            // they have no chats.
            profileService.findAllById(participantIds + authorIds + currentUserId)
        }

        private val userGroups: List<UserGroup> by lazy {
            val participantIds = getUserGroupIds(participantsInChats)
            val allUsersGroupId = userGroupService.findAllUsersGroup(currentTenantId)?.id

            // Here the all-users group is always requested; the incremental command requests it
            // only when includeUncertain is set.
            userGroupService.findAllById(participantIds + setOfNotNull(allUsersGroupId))
        }

        private val chatSettings: List<ChatSettings> by lazy {
            val chatSettings = chatSettingsService.getSettings(currentUserId, chatIds)

            // Yields exactly one entry per chat id. Example: chats {c1, c2} with stored settings
            // only for c1 give the stored c1 entry plus ChatSettings(c2, profileId = current
            // user).
            chatIds.map { chatId -> chatSettings[chatId] ?: ChatSettings(chatId, profileId = currentUserId) }
        }

        override fun execute(): Changes {
            return Changes(
                chats = chats,
                messages = messages,
                citedMessages = citedMessages,
                reactions = reactions,
                profiles = profiles,
                userGroups = userGroups,
                chatSettings = chatSettings,
                leftChats = setOf(),
            )
        }
    }

    /**
     * Common contract of the two commands; being sealed and private, it has no implementations
     * outside this class.
     */
    private sealed interface ChangesCommand {
        fun execute(): Changes
    }

    companion object {
        /**
         * Upper bounds on chat and message counts per response, applied through the helpers below.
         */
        private const val MAX_CHATS_IN_CHANGES = 500
        private const val MAX_MESSAGES_IN_CHANGES = 2000


        /**
         * Returns only the page content, so whether more messages exist beyond the cap is
         * discarded.
         */
        private fun ChatMessageService.getMessages(
            chatIds: Collection<ChatId>,
            updatedSince: Instant? = null,
        ): List<ChatMessage> = getRecentMessages(chatIds, updatedSince, MAX_MESSAGES_IN_CHANGES).content

        private fun ChatService.getChats(currentUserId: ProfileId, currentTenantId: TenantId): List<Chat> =
            getRecentChats(currentUserId, currentTenantId, LimitOffset(limit = MAX_CHATS_IN_CHANGES)).content

        /**
         * Produces a single participant list across all requested chats.
         */
        private fun ChatParticipantService.findAllByChatId(ids: Set<ChatId>): List<ChatParticipant> =
            findByChatIds(ids).flattenValues()

        /**
         * These three helpers drop the map keys; ids with no match produce no element.
         */
        private fun ProfileService.findAllById(ids: Set<ProfileId>) = findByIds(ids).values.toList()

        private fun ChatService.findAllById(ids: Set<ChatId>) = findByIds(ids).values.toList()

        private fun UserGroupService.findAllById(ids: Set<UserGroupId>) = findByIds(ids).values.toList()


        private fun getAuthorIds(messages: Collection<ChatMessage>) =
            messages.mapToSet { it.author }

        private fun getReactorIds(reactions: Collection<ChatMessageReaction>) =
            reactions.mapToSet { it.authorId }

        /**
         * The safe cast keeps participants whose id is a ProfileId and drops all others, such as
         * group participants.
         */
        private fun getProfileIds(participants: Collection<ChatParticipant>): Set<ProfileId> =
            participants.mapNotNullToSet { it.participantId as? ProfileId }

        private fun getUserGroupIds(participants: Collection<ChatParticipant>): Set<UserGroupId> =
            participants.mapNotNullToSet { it.participantId as? UserGroupId }

        /**
         * Only UserMessage instances carry a cited id; other message kinds and uncited messages
         * contribute nothing.
         */
        private fun getCitedMessageIds(messages: Collection<ChatMessage>): Set<ChatMessageId> =
            messages.mapNotNullToSet { (it as? UserMessage)?.citedMessageId }

        /**
         * Used to remove messages already in a batch from the cited-message lookups.
         */
        private val Collection<ChatMessage>.ids: Set<ChatMessageId>
            get() = mapToSet { it.id }
    }
}
