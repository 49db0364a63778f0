/*
 * Keeps track of which profiles and user groups take part in each chat, and with which permission.
 * It checks participant changes, stores them, records removed profiles for client sync, and
 * announces the changes as ChatParticipantsChangedEvent. Write paths compare the stored
 * participants with the wanted ones as a Diff, write the result, add removal records, and pass
 * permission rebuilding and event publishing to transactionUtils.afterCommit. Group participants
 * are expanded to their member profiles through UserGroupService, so a profile that reaches a chat
 * both directly and through a group is not reported as added or removed. The event listeners react
 * to group membership changes and to deleted profiles and groups by returning events for Spring to
 * publish.
 */
package de.braretix.chat.business

import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.UserGroupDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersAddedEvent
import de.braretix.chat.business.model.event.UserGroupMembersRemovedEvent
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.Diff
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.persistence.model.DbChat
import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipantDto
import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.flattenValuesToSet
import java.time.Clock
import java.time.Instant
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Every timestamp written here (participant rows, restore time, chat sync dates) comes from the
 * injected Clock rather than from direct system time calls.
 */
@Service
class ChatParticipantService(
    private val userGroupService: UserGroupService,
    private val profileService: ProfileService,
    private val authorizationService: AuthorizationService,
    private val permissionService: PermissionService,
    private val chatParticipantRepository: ChatParticipantRepository,
    private val chatRepository: ChatRepository,
    private val removedParticipantProfileRepository: RemovedParticipantProfileForSyncRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    /**
     * Replaces the whole participant set of a chat with `participants`, so the map must be the
     * complete wanted set and not a delta: stored entries missing from it are deleted. isNewChat
     * lets a ONE_ON_ONE chat be written and skips the sync date bump.
     */
    @Transactional
    @Throws(ValidationException::class)
    fun setParticipants(
        chatId: ChatId,
        participants: Map<ParticipantId, PermissionType>,
        currentUserId: ProfileId,
        isNewChat: Boolean = false,
    ) {
        // With no change there is no validation, no write, no removal record and no event.
        val diff = getParticipantChanges(chatId, participants)

        if (!diff.hasChanges) {
            return
        }

        // Validation runs before any write, so a rejected change touches no participant rows.
        validateParticipantChanges(chatId, diff, currentUserId, isNewChat)

        chatParticipantRepository.saveAll((diff.modified + diff.added).map(DbChatParticipant::toDbChatParticipant))
        chatParticipantRepository.deleteAll(diff.removed.map(DbChatParticipant::toDbChatParticipant))

        // Removal records cover the direct profiles and the members of removed groups. They are
        // not reduced by profiles that still take part through another participant.
        saveRemovedParticipantProfilesForSync(resolveProfileIdsOfParticipants(diff.removed), setOf(chatId))

        // A chat that is just being created has no earlier sync state to invalidate.
        if (!isNewChat) {
            chatRepository.updateSyncDateByChatIds(
                setOf(chatId.value),
                clock.instant(),
            )
        }

        // Permission rebuilding and event publishing run through afterCommit rather than inline,
        // and they receive the same diff that was written.
        transactionUtils.afterCommit {
            participantsChanged(diff, chatId, currentUserId, true, isNewChat)
        }
    }

    /**
     * `from` is the stored participant list and `to` is built from the requested map, with the
     * clock supplying timestamps. setParticipants, and so leaveChat, use this to decide what was
     * added, removed or modified.
     */
    @Transactional
    fun getParticipantChanges(
        chatId: ChatId,
        participants: Map<ParticipantId, PermissionType>,
    ): Diff<ChatParticipant> = Diff(
        findByChatId(chatId),
        ChatParticipant.toChatParticipants(participants, chatId, clock),
        ChatParticipantServiceGetParticipantChangesClosure,
        ChatParticipantServiceGetParticipantChangesClosure2,
    )

    /**
     * Rebuilds role permissions first, then publishes a single event. Effective profile sets take
     * away the profiles that were reachable on the other side. Example: the chat holds group G {A,
     * B} and profile A is added directly; effectiveProfileIdsAdded = {A} − {A, B} = empty. Updated
     * profiles get no such subtraction.
     */
    private fun participantsChanged(
        diff: Diff<ChatParticipant>,
        chatId: ChatId,
        updater: ProfileId,
        withSystemMessage: Boolean,
        isNewChat: Boolean = false,
    ) {
        permissionService.replaceRolePermissionsForChat(chatId)

        val addedParticipants = diff.added.map { it.participantId }.toSet()
        val effectiveProfileIdsAdded = resolveProfileIdsOfParticipantIds(addedParticipants) -
            resolveProfileIdsOfParticipants(diff.from)
        val removedParticipants = diff.removed.map { it.participantId }.toSet()
        val effectiveProfileIdsRemoved = resolveProfileIdsOfParticipantIds(removedParticipants) -
            resolveProfileIdsOfParticipants(diff.to)
        val updatedParticipants = diff.modified.map { it.participantId }.toSet()
        val effectiveProfileIdsUpdated = resolveProfileIdsOfParticipants(diff.modified)

        applicationEventPublisher.publishEvent(
            ChatParticipantsChangedEvent(
                this,
                chatId,
                isNewChat,
                addedParticipants,
                effectiveProfileIdsAdded,
                removedParticipants,
                effectiveProfileIdsRemoved,
                updatedParticipants,
                effectiveProfileIdsUpdated,
                withSystemMessage,
                updater,
            ),
        )
    }

    /**
     * Soft-deletes a chat's participants by copying them to the deleted store and removing the
     * live rows. Every former participant counts as removed, no system message is requested, and
     * the pre-deletion list is returned to the caller.
     */
    @Transactional
    fun moveParticipantsToDeleted(chatId: ChatId, deletedBy: ProfileId): List<ChatParticipant> {
        // This has to be read before the delete below, because findByChatId returns an empty list
        // afterwards.
        val participantsBeforeDeletion = findByChatId(chatId)
        chatParticipantRepository.copyParticipantsToDeleted(chatId.value)
        chatParticipantRepository.deleteByChatId(chatId.value)

        saveRemovedParticipantProfilesForSync(resolveProfileIdsOfParticipants(participantsBeforeDeletion), setOf(chatId))

        // An empty `to` side makes every former participant fall into `removed`.
        val diff = Diff(
            participantsBeforeDeletion,
            emptySet(),
            ChatParticipantServiceMoveParticipantsToDeletedDiffClosure,
            ChatParticipantServiceMoveParticipantsToDeletedDiffClosure2,
        )
        transactionUtils.afterCommit {
            participantsChanged(diff, chatId, deletedBy, false)
        }

        return participantsBeforeDeletion
    }

    /**
     * Reverses moveParticipantsToDeleted. The current instant is passed into the copy, and the
     * deleted copies are then removed. An empty `from` makes every restored participant count as
     * added. No removal records are written and the sync date is not bumped.
     */
    @Transactional
    fun moveParticipantsFromDeleted(chatId: ChatId, restoredBy: ProfileId) {
        chatParticipantRepository.copyParticipantFromDeleted(chatId.value, clock.instant())
        chatParticipantRepository.deleteParticipantFromDeleted(chatId.value)

        val participantsAfterRestoration = findByChatId(chatId)
        val diff = Diff(
            emptySet(),
            participantsAfterRestoration,
            ChatParticipantServiceMoveParticipantsFromDeletedDiffClosure,
            ChatParticipantServiceMoveParticipantsFromDeletedDiffClosure2,
        )
        transactionUtils.afterCommit {
            participantsChanged(diff, chatId, restoredBy, false)
        }
    }

    /**
     * Only a direct profile participant can leave. The change goes through setParticipants with
     * the remaining entries, so the usual checks still apply: ONE_ON_ONE chats cannot be updated,
     * and a multi-user chat must keep a manager.
     */
    @Transactional
    fun leaveChat(chatId: ChatId, currentUserId: ProfileId) {
        val participants = findByChatId(chatId)
        validateParticipantsForLeaveChat(participants, chatId, currentUserId)
        val participantsWithoutCurrentUser = participants
            .filter { it.participantId != currentUserId }
            .associate { it.participantId to it.permissionType }
        setParticipants(chatId, participantsWithoutCurrentUser, currentUserId)
    }

    /**
     * Converts the raw chat id keys and the repository DTOs into domain types in a single query
     * for all chats.
     */
    fun findByChatIds(chatIds: Iterable<ChatId>): Map<ChatId, List<ChatParticipant>> {
        val dtosByChatId = chatParticipantRepository.findDtoByChatIds(chatIds.map { it.value })
        return dtosByChatId
            .map { (chatId, participants) ->
                ChatId(chatId) to participants.map(DbChatParticipantDto::toChatParticipant)
            }
            .toMap()
    }

    fun findByChatId(chatId: ChatId): List<ChatParticipant> {
        // A chat without an entry in the map yields an empty list instead of null.
        return findByChatIds(setOf(chatId))[chatId] ?: emptyList()
    }

    /**
     * Maps each participant to the profiles it stands for, with one batched member lookup for all
     * groups. A group without members maps to an empty set.
     */
    fun getProfileIdsOfParticipants(chatId: ChatId): Map<ChatParticipant, Set<ProfileId>> {
        val participants = findByChatId(chatId)
        val userGroupIds = participants.map { it.participantId }.filterIsInstance<UserGroupId>().toSet()
        val memberProfileIds = userGroupService.getMemberProfileIds(userGroupIds)
        return participants.associateWith {
            when (val participantId = it.participantId) {
                is ProfileId -> setOf(participantId)
                is UserGroupId -> memberProfileIds.getOrDefault(participantId, emptySet())
            }
        }
    }

    fun getParticipantPermissionsByChatIds(
        chatIds: Iterable<ChatId>,
    ): Map<ChatId, Map<ParticipantId, PermissionType>> {
        return findByChatIds(chatIds).mapValues { (_, participants) ->
            participants.associate { it.participantId to it.permissionType }
        }
    }

    /**
     * Ids are converted to canonical form for the repository and back again. Partners for which no
     * pair is returned are absent from the map.
     */
    fun getOneOnOneChatIdByChatPartnerIds(
        chatPartnerIds: Set<ProfileId>,
        userId: ProfileId,
    ): Map<ProfileId, ChatId> {
        return chatParticipantRepository.findOneOnOneChatIdByChatPartnerIds(
            chatPartnerIds.map { it.toCanonicalId() },
            userId.toCanonicalId(),
        )
            .map { (chatPartnerId, chatId) -> ProfileId.fromCanonicalId(chatPartnerId) to ChatId(chatId) }
            .toMap()
    }

    fun getOneOnOneChatIdByChatPartnerId(chatPartnerId: ProfileId, userId: ProfileId): ChatId? {
        // Returns null when the partner has no entry in the batched result.
        return getOneOnOneChatIdByChatPartnerIds(setOf(chatPartnerId), userId)[chatPartnerId]
    }

    fun findOneOnOneChatIdsByProfileId(id: ProfileId): Set<ChatId> {
        return chatParticipantRepository.findOneOnOneChatIdsByProfileId(id.toCanonicalId()).map(::ChatId).toSet()
    }

    fun getDirectChatPartnersForProfile(
        chatIds: Set<ChatId>,
        currentProfileId: ProfileId,
    ): Map<ChatId, Profile> {
        // Takes the first listed profile that is not the current one. Chats where no such profile
        // is found are left out.
        return getDirectChatPartners(chatIds).mapNotNull { (chatId, chatPartners) ->
            chatPartners.find { it.id != currentProfileId }?.let { chatId to it }
        }.toMap()
    }

    /**
     * Group participants are ignored, and all profiles are loaded in one call. Every requested
     * chat id appears in the result, with an empty list if it has no participants. Profile ids
     * that profileService does not return are dropped.
     */
    fun getDirectChatPartners(chatIds: Set<ChatId>): Map<ChatId, List<Profile>> {
        val chatProfileIdsByChatId = findByChatIds(chatIds)
            .mapValues { (_, participant) ->
                participant.map { it.participantId }.filterIsInstance<ProfileId>().toSet()
            }
        val chatPartners = profileService.findByIds(chatProfileIdsByChatId.values.flatten().toSet())
        return chatIds.associateWith { chatId ->
            chatProfileIdsByChatId[chatId].orEmpty().mapNotNull(chatPartners::get)
        }
    }

    fun findChatsWithProfileAdded(
        profileId: ProfileId,
        since: Instant,
    ): Set<ChatId> {
        // Used for sync: chats in which the profile was added after `since`.
        return chatParticipantRepository.findChatsWithProfileAdded(profileId.toCanonicalId(), since)
            .map(::ChatId)
            .toSet()
    }

    fun findChatsWithProfileRemoved(
        profileId: ProfileId,
        since: Instant,
    ): Set<ChatId> {
        // Reads the removal records written by saveRemovedParticipantProfilesForSync that were
        // created after `since`, and returns their distinct chats.
        return removedParticipantProfileRepository
            .findDistinctByProfileIdAndCreatedAtGreaterThan(profileId.toCanonicalId(), since)
            .map { ChatId(it.chatId) }
            .toSet()
    }

    fun findUpdatedDirectParticipants(participantIds: Iterable<ParticipantId>, since: Instant): Set<ProfileId> {
        return chatParticipantRepository.findDirectParticipantsUpdatedSinceByParticipantIds(
            participantIds.map { it.toCanonicalId() },
            since,
        ).map { ProfileId.fromCanonicalId(it) }.toSet()
    }

    fun findUpdatedGroupParticipants(participantIds: Iterable<ParticipantId>, since: Instant): Set<UserGroupId> {
        return chatParticipantRepository.findGroupParticipantsUpdatedSinceByParticipantIds(
            participantIds.map { it.toCanonicalId() },
            since,
        ).map { UserGroupId.fromCanonicalId(it) }.toSet()
    }

    /**
     * Writes nothing. It returns one event per (added member, chat containing the group), and
     * Spring publishes the returned events. Example: A joins G, which is in chats 1 and 2, while A
     * is already a direct participant of 2; chat 1 reports A as added and chat 2 reports A as
     * updated.
     */
    @EventListener
    fun onUserGroupMembersAdded(event: UserGroupMembersAddedEvent): List<ChatParticipantsChangedEvent> {
        return event.userGroupMembers.flatMap { member ->
            val chatsWithGroup = findChatsWithParticipant(member.groupId)
            val chatsOfProfileWithoutGroup = findChatsOfProfileWithoutGroup(member.profileId, member.groupId)

            chatsWithGroup.map { chatId ->
                val isParticipant = chatsOfProfileWithoutGroup.contains(chatId)
                ChatParticipantsChangedEvent(
                    this,
                    chatId,
                    effectiveProfileIdsAdded = if (isParticipant) emptySet() else setOf(member.profileId),
                    effectiveProfileIdsUpdated = if (isParticipant) setOf(member.profileId) else emptySet(),
                    withSystemMessage = false,
                )
            }
        }
    }

    /**
     * Mirrors the add handler. It also writes a removal record for every chat of the group,
     * including chats the profile still reaches directly or through another group, where it is
     * reported as updated instead of removed.
     */
    @EventListener
    fun onUserGroupMembersRemoved(event: UserGroupMembersRemovedEvent): List<ChatParticipantsChangedEvent> {
        return event.userGroupMembers.flatMap { member ->
            val chatsWithGroup = findChatsWithParticipant(member.groupId)
            val chatsOfProfileWithoutGroup = findChatsOfProfileWithoutGroup(member.profileId, member.groupId)

            saveRemovedParticipantProfilesForSync(setOf(member.profileId), chatsWithGroup)

            chatsWithGroup.map { chatId ->
                val isParticipant = chatsOfProfileWithoutGroup.contains(chatId)
                ChatParticipantsChangedEvent(
                    this,
                    chatId,
                    effectiveProfileIdsRemoved = if (isParticipant) emptySet() else setOf(member.profileId),
                    effectiveProfileIdsUpdated = if (isParticipant) setOf(member.profileId) else emptySet(),
                    withSystemMessage = false,
                )
            }
        }
    }

    /**
     * The returned events are published by Spring as further events.
     */
    @EventListener
    @Transactional
    fun onProfileDeleted(
        profileDeletedEvent: ProfileDeletedEvent,
    ): List<ChatParticipantsChangedEvent> = deleteParticipant(profileDeletedEvent.profileId)

    @EventListener
    @Transactional
    fun onUserGroupDeleted(
        userGroupDeletedEvent: UserGroupDeletedEvent,
    ): List<ChatParticipantsChangedEvent> = deleteParticipant(
        userGroupDeletedEvent.userGroupId,
        userGroupDeletedEvent.userGroupMembers,
    )

    /**
     * Removes a profile or group from every chat it takes part in. The affected chats are found
     * before the rows are deleted. For a group, the deleted members come from the event. For a
     * profile, the member set is empty, so no removal record is written.
     */
    private fun deleteParticipant(
        participantId: ParticipantId,
        deletedUserGroupMembers: Set<UserGroupMember> = emptySet(),
    ): List<ChatParticipantsChangedEvent> {
        val chatIdsWithDeletedParticipant = findChatsWithParticipant(participantId)
        chatParticipantRepository.deleteByParticipantIds(setOf(participantId.toCanonicalId()))
        // Sync dates are bumped for each affected chat, even on this path that is not driven by
        // the user.
        chatRepository.updateSyncDateByChatIds(chatIdsWithDeletedParticipant.map { it.value }.toSet(), clock.instant())
        saveRemovedParticipantProfilesForSync(
            deletedUserGroupMembers.map { it.profileId }.toSet(),
            chatIdsWithDeletedParticipant,
        )
        // Only permissions are deferred here. The events are returned for Spring to publish
        // instead of going through participantsChanged.
        transactionUtils.afterCommit {
            permissionService.replaceRolePermissionsForChats(chatIdsWithDeletedParticipant)
        }
        return chatIdsWithDeletedParticipant.map { chatId ->
            val deletedProfileIds: Set<ProfileId> = when (participantId) {
                is UserGroupId -> deletedUserGroupMembers.map { it.profileId }.toSet()
                is ProfileId -> setOf(participantId)
            }

            // This is read after the delete in the same transaction, so profiles that still reach
            // the chat are kept out of the removed set. Example: group G {A, B} is deleted while A
            // is also a direct participant; effectiveProfileIdsRemoved = {A, B} − {A} = {B}.
            val currentProfileIds = resolveProfileIdsOfParticipants(findByChatId(chatId))

            ChatParticipantsChangedEvent(
                this,
                chatId,
                participantsRemoved = setOf(participantId),
                effectiveProfileIdsRemoved = deletedProfileIds - currentProfileIds,
                withSystemMessage = true,
            )
        }
    }

    /**
     * Writes one record for each (profile, chat) pair. For example, 2 profiles and 3 chats give 6
     * rows, and an empty set on either side gives none.
     */
    private fun saveRemovedParticipantProfilesForSync(
        profileIds: Set<ProfileId>,
        chatIds: Set<ChatId>,
    ) {
        removedParticipantProfileRepository.saveAll(
            profileIds.flatMap { profileId ->
                chatIds.map { chatId -> createDbRemovedParticipantProfile(profileId, chatId) }
            },
        )
    }

    @Throws(ValidationException::class)
    private fun validateParticipantChanges(
        chatId: ChatId,
        diff: Diff<ChatParticipant>,
        currentUserId: ProfileId,
        isNewChat: Boolean,
    ) {
        // Order: the chat must exist and allow updates, then the resulting set must have its
        // managers, then added participants are checked for access and tenant.
        val chat = validatedChatForParticipantChange(chatId, isNewChat)
        validateResultingParticipants(chat.type, diff)
        validateAddedParticipants(TenantId(chat.tenantId), diff, currentUserId)
    }

    @Throws(ValidationException::class)
    private fun validatedChatForParticipantChange(
        chatId: ChatId,
        isNewChat: Boolean,
    ): DbChat {
        val chat = chatRepository.findById(chatId.value)
            .orElseThrow { ValidationException("No chat for id $chatId") }
        // ONE_ON_ONE participants can only be written when the chat is created.
        if (chat.type == ChatType.ONE_ON_ONE && !isNewChat) {
            throw ValidationException("ONE_ON_ONE chats may not be updated")
        }
        return chat
    }

    @Throws(ValidationException::class)
    private fun validateResultingParticipants(chatType: ChatType, diff: Diff<ChatParticipant>) {
        // Managers are counted in the resulting set, not among the changes, so demoting or
        // removing the last manager is rejected too.
        val managers = diff.to.filter { it.permissionType == PermissionType.MANAGER }

        when (chatType) {
            ChatType.ONE_ON_ONE -> {
                // Exactly two participants, and both must be managers.
                if (diff.to.size != 2 || managers.size != 2) {
                    throw ValidationException("A ONE_ON_ONE chat requires exactly 2 managers")
                }
            }

            ChatType.MULTI_USER_CHAT -> {
                if (managers.isEmpty()) {
                    throw ValidationException("A chat requires at least one manager")
                }
            }
        }
    }

    @Throws(ValidationException::class)
    private fun validateAddedParticipants(
        tenantId: TenantId,
        diff: Diff<ChatParticipant>,
        currentUserId: ProfileId,
    ) {
        // Only additions need access and tenant checks. Removals and permission changes skip this
        // part.
        if (diff.added.isEmpty()) return
        val addedParticipantIds = diff.added.map(ChatParticipant::participantId).toSet()
        // One batched call gives a yes/no per added participant. Every id answered with false is
        // listed in the error.
        val nonInteractable = authorizationService.mayInteractWithParticipants(addedParticipantIds, currentUserId)
            .filterValues { !it }
            .keys
        if (nonInteractable.isNotEmpty()) {
            throw ValidationException("Adding non interactable participants is not allowed: $nonInteractable")
        }

        val profileIds = addedParticipantIds.filterIsInstance<ProfileId>().toSet()
        profileIds.forEach {
            // Each directly added profile must belong to the chat's tenant, checked one at a time.
            if (!authorizationService.isMemberOfTenant(tenantId, it)) {
                throw ValidationException("$it is not in the same tenant as chat tenant ($tenantId).")
            }
        }

        val userGroupIds = addedParticipantIds.filterIsInstance<UserGroupId>().toSet()
        val userGroups = userGroupService.findByIds(userGroupIds)
        userGroupIds.forEach {
            // A group id that findByIds does not return is rejected as non-existent before its
            // tenant is compared.
            val userGroup = userGroups[it] ?: throw ValidationException("$it does not exists.")
            if (userGroup.tenantId != tenantId) {
                throw ValidationException(
                    "$it is not in the same tenant (${userGroup.tenantId}) as chat tenant ($tenantId).",
                )
            }
        }
    }

    /**
     * Only a direct entry for currentUserId counts, so a user who takes part only through a group
     * is refused. A manager may leave only if another manager stays. Either failure throws
     * NotAllowedException, not ValidationException.
     */
    private fun validateParticipantsForLeaveChat(
        participants: List<ChatParticipant>,
        chatId: ChatId,
        currentUserId: ProfileId,
    ) {
        val participant = participants.find { it.participantId == currentUserId }
        if (participant == null) {
            throw NotAllowedException("Cannot leave $chatId. $currentUserId participates through group membership.")
        }

        val manager = participant.permissionType == PermissionType.MANAGER
        if (!manager) return

        val anotherManagerExist = participants.any {
            it.participantId != currentUserId && it.permissionType == PermissionType.MANAGER
        }
        if (anotherManagerExist) {
            return
        }

        throw NotAllowedException("Cannot leave $chatId. $currentUserId is the only manager left.")
    }

    /**
     * Finds the chats the profile reaches other than through `groupId`: the profile itself plus
     * all its other groups. Example: A is in G and H; the lookup covers {A, H}.
     */
    private fun findChatsOfProfileWithoutGroup(profileId: ProfileId, groupId: UserGroupId): Set<ChatId> {
        val groupsOfMember = userGroupService.getUserGroupIdsByProfileId(profileId)
        return findChatsWithParticipants(groupsOfMember + profileId - groupId)
    }

    private fun findChatsWithParticipant(participantId: ParticipantId): Set<ChatId> {
        return findChatsWithParticipants(setOf(participantId))
    }

    private fun findChatsWithParticipants(participantIds: Set<ParticipantId>): Set<ChatId> {
        return chatParticipantRepository.findByParticipantIds(participantIds.map(ParticipantId::toCanonicalId))
            .map { ChatId(it.chatId) }
            .toSet()
    }

    /**
     * Member profiles of groups and direct profiles are merged into one set, so a profile
     * reachable in both ways counts once.
     */
    private fun resolveProfileIdsOfParticipants(participants: Collection<ChatParticipant>): Set<ProfileId> =
        resolveProfileIdsOfParticipantIds(participants.map { it.participantId }.toSet())

    private fun resolveProfileIdsOfParticipantIds(participantIds: Collection<ParticipantId>): Set<ProfileId> {
        val profileIds = participantIds.filterIsInstance<ProfileId>().toSet()
        val userGroupIds = participantIds.filterIsInstance<UserGroupId>().toSet()
        // One member lookup covers all groups, and the values are flattened into a single set.
        val memberProfileIds = userGroupService.getMemberProfileIds(userGroupIds).flattenValuesToSet()
        return memberProfileIds + profileIds
    }

    companion object {
        private fun createDbRemovedParticipantProfile(
            profileId: ProfileId,
            chatId: ChatId,
        ): DbRemovedParticipantProfileForSync =
            DbRemovedParticipantProfileForSync(chatId = chatId.value, profileId = profileId.toCanonicalId())
    }
}
