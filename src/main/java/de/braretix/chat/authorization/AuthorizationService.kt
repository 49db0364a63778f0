package de.braretix.chat.authorization

import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionRole
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.model.DbChatParticipantDto
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestTemplate
import java.util.UUID

/**
 * Chat permissions come from the stored participants. READ and USE on profiles and user groups are
 * decided by comparing tenants. All other roles are sent to the permission service over HTTP.
 */
@Service
class AuthorizationService(
    private val chatRepository: ChatRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val chatParticipantRepository: ChatParticipantRepository,
    private val userGroupService: UserGroupService,
    private val profileService: ProfileService,
    @Qualifier("internalApiRestTemplate") private val internalApiRestTemplate: RestTemplate,
    @Value("\${just.permission.url}") private val permissionUrl: String,
) {

    /**
     * A missing or deleted chat throws NotFoundException before any permission check. Permission
     * types compare by order, so a higher type satisfies a lower one.
     */
    fun checkChatPermission(chatId: ChatId, profileId: ProfileId, permissionType: PermissionType) {
        checkChatExists(chatId)
        // getValue cannot miss here, because hasPermissionForChats returns a key for every id it
        // is asked about.
        if (!hasPermissionForChats(setOf(chatId), profileId, permissionType).getValue(chatId)) {
            throw NotAllowedException("$profileId is not $permissionType of $chatId")
        }
    }

    /**
     * Requires READER. The profile passes if it holds MANAGER. When the chat has no manager at
     * all, it also passes if it is a writer or if the chat has no writer. Example: a chat with
     * only readers lets any of them manage.
     */
    fun checkManageOrTempManageChat(chatId: ChatId, profileId: ProfileId) {
        checkChatPermission(chatId, profileId, PermissionType.READER)
        // Participants are keyed by raw UUID, hence chatId.value.
        val participants = findParticipants(setOf(chatId))[chatId.value].orEmpty()
        val participantIds = participantIdsOf(profileId)
        val mayManage = participants.hasPermission(PermissionType.MANAGER, participantIds)
        val mayTempManage = !participants.hasPermission(PermissionType.MANAGER) &&
            (!participants.hasPermission(PermissionType.WRITER) ||
                participants.hasPermission(PermissionType.WRITER, participantIds))
        if (!mayManage && !mayTempManage) {
            throw NotAllowedException("$profileId is neither a manager nor a temporary manager of $chatId")
        }
    }

    /**
     * A profile counts through its own id and through every user group it belongs to. Chats
     * without participants map to false.
     */
    fun hasPermissionForChats(
        chatIds: Set<ChatId>,
        profileId: ProfileId,
        permissionType: PermissionType,
    ): Map<ChatId, Boolean> {
        val participantIds = participantIdsOf(profileId)
        val participants = findParticipants(chatIds)
        return chatIds.associateWith { chatId ->
            participants[chatId.value].orEmpty().hasPermission(permissionType, participantIds)
        }
    }

    /**
     * Returns the chats in which no participant at all reaches permissionType, whoever is asking.
     */
    fun filterChatIdsWithoutPermission(chatIds: Set<ChatId>, permissionType: PermissionType): Set<ChatId> {
        val participants = findParticipants(chatIds)
        return chatIds.filterTo(mutableSetOf()) { chatId ->
            !participants[chatId.value].orEmpty().hasPermission(permissionType)
        }
    }

    /**
     * A profile reached through several participants gets true if any of them reaches
     * permissionType. Once true, it stays true.
     */
    fun havePermission(
        profileIdsOfParticipants: Map<ChatParticipant, Set<ProfileId>>,
        permissionType: PermissionType,
    ): Map<ProfileId, Boolean> {
        val result = mutableMapOf<ProfileId, Boolean>()
        profileIdsOfParticipants.forEach { (participant, profileIds) ->
            profileIds.forEach { profileId ->
                result[profileId] = result[profileId] == true || participant.permissionType >= permissionType
            }
        }
        return result
    }

    /**
     * An item passes only if every action's role comes back OK. An empty action set yields true
     * for every item. All roles go out in one batch.
     */
    fun <T : PermissionRole> mayAll(
        items: Set<T>,
        actions: Set<PermissionAction>,
        profileId: ProfileId,
    ): Map<T, Boolean> {
        val rolesByItem = items.associateWith { item -> actions.map { item.toActionRole(it) } }
        val results = hasRoles(rolesByItem.values.flatten().toSet(), profileId)
        return rolesByItem.mapValues { (_, roles) -> roles.all { results[it] == AuthorizationResult.OK } }
    }

    fun hasRoles(roles: Set<Role>, profileId: ProfileId): Map<Role, AuthorizationResult> {
        // Roles naming READ or USE on a profile or user group are decided from tenants. The rest
        // go to the permission service.
        val (localRoles, remoteRoles) = roles.partition { it.toLocalItemId() != null }
        // The two maps have disjoint keys, so the sum keeps every entry.
        return decideLocally(localRoles, profileId) + askPermissionService(remoteRoles, profileId)
    }

    fun mayProfileCreateOneOnOneChat(tenantId: TenantId, chatPartnerId: ProfileId): Boolean =
        hasAppRole("CHAT_CREATE_ONE_TO_ONE", tenantId, chatPartnerId)

    fun mayProfileCreateMultiUserChat(tenantId: TenantId, profileId: ProfileId): Boolean =
        hasAppRole("CHAT_CREATE_MANY_TO_MANY", tenantId, profileId)

    /**
     * User groups need both USE and READ; profiles need only READ.
     */
    fun mayInteractWithParticipants(
        participantIds: Set<ParticipantId>,
        profileId: ProfileId,
    ): Map<ParticipantId, Boolean> {
        val profiles = mayAll(participantIds.filterIsInstance<ProfileId>().toSet(), setOf(PermissionAction.READ), profileId)
        val userGroups = mayAll(
            participantIds.filterIsInstance<UserGroupId>().toSet(),
            setOf(PermissionAction.USE, PermissionAction.READ),
            profileId,
        )
        return profiles + userGroups
    }

    /**
     * False when the profile is unknown.
     */
    fun isMemberOfTenant(tenantId: TenantId, profileId: ProfileId): Boolean =
        profileService.findByIds(setOf(profileId))[profileId]?.tenantId == tenantId

    /**
     * One role per user group the profile belongs to, followed by the profile's own role.
     */
    fun searchRolesBy(profileId: ProfileId): Set<Role> =
        participantIdsOf(profileId).mapTo(LinkedHashSet()) { it.toRole() }

    private fun checkChatExists(chatId: ChatId) {
        // A chat still present in the deletion repository counts as gone.
        if (!chatRepository.existsById(chatId.value) || chatDeletionRepository.existsById(chatId.value)) {
            throw NotFoundException("Chat with id $chatId does not exist.")
        }
    }

    private fun hasAppRole(action: String, tenantId: TenantId, profileId: ProfileId): Boolean {
        // The action is not READ or USE, so this role is always decided by the permission service.
        val role = Role.itemRole(action, AuthorizationContext.chatAppItemId(tenantId))
        return hasRoles(setOf(role), profileId)[role] == AuthorizationResult.OK
    }

    private fun participantIdsOf(profileId: ProfileId): Set<ParticipantId> =
        userGroupService.getUserGroupIdsByProfileId(profileId) + profileId

    private fun findParticipants(chatIds: Set<ChatId>): Map<UUID, List<DbChatParticipantDto>> =
        chatParticipantRepository.findDtoByChatIds(chatIds.map { it.value })

    /**
     * Without participantIds, any participant at the required level matches. With them, only
     * participants whose canonical id is in the set match.
     */
    private fun List<DbChatParticipantDto>.hasPermission(
        permissionType: PermissionType,
        participantIds: Set<ParticipantId>? = null,
    ): Boolean = any { participant ->
        participant.permissionType >= permissionType &&
            (participantIds == null || participantIds.any { it.toCanonicalId() == participant.participantId })
    }

    /** Profile and user group visibility (READ, USE): decided from the tenants of the profiles and user groups. */
    private fun decideLocally(roles: List<Role>, profileId: ProfileId): Map<Role, AuthorizationResult> {
        if (roles.isEmpty()) return emptyMap()
        // Only roles with a local item id reach this point, so checkNotNull never fails.
        val itemIdsByRole = roles.associateWith { checkNotNull(it.toLocalItemId()) }
        val itemIds = itemIdsByRole.values
        // The caller's own profile is loaded as well, to learn its tenant.
        val profileIds = itemIds.filterIsInstance<ProfileId>().toSet() + profileId
        val profileTenants = profileService.findByIds(profileIds).mapValues { it.value.tenantId }
        val userGroupTenants = userGroupService.findByIds(itemIds.filterIsInstance<UserGroupId>().toSet())
            .mapValues { it.value.tenantId }
        // If the caller's profile is unknown, ownTenant is null and every item that is found
        // becomes NOT_ALLOWED.
        val ownTenant = profileTenants[profileId]
        return itemIdsByRole.mapValues { (_, itemId) ->
            val itemTenant = when (itemId) {
                is ProfileId -> profileTenants[itemId]
                is UserGroupId -> userGroupTenants[itemId]
            }
            when {
                // Unknown items give NOT_FOUND rather than NOT_ALLOWED.
                itemTenant == null -> AuthorizationResult.NOT_FOUND
                itemTenant == ownTenant -> AuthorizationResult.OK
                else -> AuthorizationResult.NOT_ALLOWED
            }
        }
    }

    /** Roles such as app roles (CHAT_CREATE_ONE_TO_ONE@APP,...) or MANAGE@TENANT,... are decided by the permission service. */
    private fun askPermissionService(roles: List<Role>, profileId: ProfileId): Map<Role, AuthorizationResult> {
        if (roles.isEmpty()) return emptyMap()
        val tenantId = profileService.findByIds(setOf(profileId))[profileId]?.tenantId
        // The caller's tenant role is added as a holder only when the profile is known.
        val holders = searchRolesBy(profileId) + listOfNotNull(tenantId?.toRole())
        // Holders and roles are sent as strings. A null response is treated as an empty map.
        val response = internalApiRestTemplate.postForObject(
            "$permissionUrl/internal/permissions/check",
            mapOf("holders" to holders.map { it.toString() }, "roles" to roles.map { it.toString() }),
            Map::class.java,
        ).orEmpty()
        // A role missing from the response becomes NOT_FOUND. A result string that is not an
        // AuthorizationResult name makes valueOf throw.
        return roles.associateWith { role ->
            response[role.toString()]?.let { AuthorizationResult.valueOf(it.toString()) } ?: AuthorizationResult.NOT_FOUND
        }
    }

    companion object {
        private val LOCAL_ACTIONS = setOf(PermissionAction.READ.name, PermissionAction.USE.name)

        /** "READ@PROFILE,42" -> PROFILE,42: the actions on profiles and user groups that are decided locally. */
        private fun Role.toLocalItemId(): ParticipantId? {
            // A role without '@' leaves both parts equal to the whole string, which then matches
            // no local action.
            val action = toString().substringBefore('@')
            val itemId = toString().substringAfter('@')
            return when {
                action !in LOCAL_ACTIONS -> null
                // READ or USE on any other item type is not local and goes to the permission
                // service.
                itemId.substringBefore(',') in setOf(ProfileId.TYPE, UserGroupId.TYPE) -> ParticipantId.fromCanonicalId(itemId)
                else -> null
            }
        }
    }
}
