package de.braretix.chat.authorization

import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionRole
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * Represents the current authorization context of the user.
 */
class AuthorizationContext(
    val profileId: ProfileId,
    val tenantId: TenantId,
    val locale: Locale,
    private val authService: AuthorizationService
) {
    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        private val LOG = LoggerFactory.getLogger(AuthorizationContext::class.java)

        /**
         * Calculates the application name (in the sense of the permission model)
         * for the chat app for a given tenant id.
         *
         * @param tenantId owning tenant
         * @return app name in the permission model sense
         */
        fun chatAppItemId(tenantId: TenantId): String {
            // Locale.ENGLISH keeps the lowercasing independent of the JVM default locale, so the
            // item id is the same on every host.
            val chatName = "CHAT".lowercase(Locale.ENGLISH)
            // For a tenant whose value is 42 this yields "APP,chat_42". Every app-level role for
            // the tenant is built against this id.
            return "APP,${chatName}_${tenantId.value}"
        }
    }

    /**
     * Check if the current profile is allowed to create a chat with
     * exactly two members.
     *
     * @throws NotAllowedException if creation is not allowed for profile
     */
    fun checkCreateOneOnOneChat() {
        // This checks an app-level item role directly. Unlike the other checks, it is not derived
        // from an action.
        check(
            setOf(
                Role.itemRole("CHAT_CREATE_ONE_TO_ONE", chatAppItemId(tenantId))
            )
        )
    }

    /**
     * Check if the current profile is allowed to create a group chat with
     * a multiple amount of members.
     *
     * @throws NotAllowedException if creation is not allowed for profile
     */
    fun checkCreateGroupChat() {
        check(
            setOf(
                Role.itemRole("CHAT_CREATE_MANY_TO_MANY", chatAppItemId(tenantId))
            )
        )
    }

    /**
     * This requires MANAGE on the tenant itself rather than on any single chat.
     */
    fun checkRestoreChats() {
        check(
            setOf(tenantId),
            PermissionAction.MANAGE
        )
    }

    /**
     * The parameter shadows the property. It is the profile being read, while the check still runs
     * for this context's profile.
     */
    fun checkReadProfile(profileId: ProfileId) {
        checkReadProfiles(setOf(profileId))
    }

    fun checkReadProfiles(profileIds: Set<ProfileId>) {
        check(
            profileIds,
            PermissionAction.READ
        )
    }

    fun mayReadProfiles(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> {
        return authService.mayAll(profileIds, setOf(PermissionAction.READ), profileId)
    }

    fun mayInteractWithUserGroups(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Boolean> {
        // USE and READ are requested together in one call for all groups.
        return authService.mayAll(
            userGroupIds,
            setOf(PermissionAction.USE, PermissionAction.READ),
            profileId
        )
    }

    /**
     * Check if the current profile is allowed to read in the specified chat.
     *
     * @param chatId the chat to check for read permission
     * @throws NotAllowedException if current profile does not have read permission for
     * given chat
     */
    fun checkReadChat(chatId: ChatId) {
        authService.checkChatPermission(chatId, profileId, PermissionType.READER)
    }

    fun checkWriteChat(chatId: ChatId) {
        authService.checkChatPermission(chatId, profileId, PermissionType.WRITER)
    }

    /**
     * Check if the current profile is allowed to change the meta data
     * of the given chat.
     *
     * @param chatId the chat to check for management permission
     * @throws NotAllowedException if current profile does not have manager permission for
     * given chat
     */
    fun checkManageChat(chatId: ChatId) {
        authService.checkChatPermission(chatId, profileId, PermissionType.MANAGER)
    }

    /**
     * Check if the current user is either a permanent or temporary manager of the given chat.
     *
     * @param chatId to check
     * @throws NotAllowedException if the profile is neither a manager nor a temporary manager
     * of the chat
     */
    fun checkManageOrTempManageChat(chatId: ChatId) {
        authService.checkManageOrTempManageChat(chatId, profileId)
    }

    /**
     * Create a mapping from given chat ids to booleans indicating if the current profile is a manager
     * of each chat.
     *
     * @param chatIds set of chat ids to test
     * @return current manager permission for each chat id
     */
    fun mayManageChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {
        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.MANAGER)
    }

    /**
     * Create a mapping from given chat ids to booleans indicating if the current profile is a writer
     * of each chat.
     *
     * @param chatIds set of chat ids to test
     * @return current writer permission for each chat id
     */
    fun mayWriteChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {
        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.WRITER)
    }

    /**
     * Create a mapping from given chat ids to booleans indicating if the current profile is a reader
     * of each chat.
     *
     * @param chatIds set of chat ids to test
     * @return current reader permission for each chat id
     */
    fun mayReadChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {
        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.READER)
    }

    fun toMultiUserChatsAllowedActionsWithoutTemporaryPermissions(
        multiUserChatIds: Set<ChatId>
    ): Map<ChatId, AllowedActions> {
        // With both sets empty, mayTemporarilyManage is false for every chat, so only permanent
        // manager and writer permissions count.
        return toMultiUserChatsAllowedActions(
            multiUserChatIds,
            emptySet<ChatId>(),
            emptySet<ChatId>()
        )
    }

    /**
     * Builds actual [AllowedActions] objects for the given multi user chat ids, using the result
     * of applicable authorization checks according to the current authorization context.
     *
     * @param multiUserChatIds chats to handle
     * @param chatsWithoutWriter chats which (maybe) need to care about temporary relations
     * @param chatsWithoutManager chats which (maybe) need to care about temporary relations
     * @return map of same size that converts provided ids to actual allowed actions in chat
     */
    fun toMultiUserChatsAllowedActions(
        multiUserChatIds: Set<ChatId>,
        chatsWithoutWriter: Set<ChatId>,
        chatsWithoutManager: Set<ChatId>
    ): Map<ChatId, AllowedActions> {
        val mayManage = mayManageChats(multiUserChatIds)
        val mayWrite = mayWriteChats(multiUserChatIds)
        // The result has exactly one entry per requested id, even when the permission service
        // returns fewer.
        return multiUserChatIds.associateWith { chatId ->
            val canManageChat = mayManage[chatId] ?: false
            // A chat missing from the service result counts as not permitted rather than failing.
            val canWriteChat = mayWrite[chatId] ?: false
            // only for chats without a manager: granted if the chat has no writer either or the profile may write
            val mayTemporarilyManage = chatId in chatsWithoutManager &&
                (chatId in chatsWithoutWriter || canWriteChat)
            // The manage flag fills three positions, so any action tied to those positions needs
            // manager permission. The temporary flag is only ever set from the chat sets and the
            // write check.
            AllowedActions(
                canManageChat,
                mayTemporarilyManage,
                canManageChat,
                canManageChat,
                canManageChat,
                canWriteChat
            )
        }
    }

    private fun check(
        itemsToCheck: Set<PermissionRole>,
        permissionAction: PermissionAction
    ) {
        // An empty set returns without contacting the permission service, so the check passes for
        // nothing requested.
        if (itemsToCheck.isEmpty()) {
            return
        }
        // Each item is turned into the role for the requested action. toSet drops duplicates
        // before the service call.
        val rolesToCheck = itemsToCheck.map { it.toActionRole(permissionAction) }.toSet()
        check(rolesToCheck)
    }

    private fun check(rolesToCheck: Set<Role>) {
        // Every returned result is inspected. The first one that is not OK throws, so later roles
        // are not reported.
        authService.hasRoles(rolesToCheck, profileId).forEach { (role, authResult) ->
            checkAuthorizationResult(role, authResult)
        }
    }

    private fun checkAuthorizationResult(
        checkedRole: Role,
        authResult: AuthorizationResult
    ) {
        // NOT_FOUND raises NotFoundException rather than NotAllowedException, so callers can tell
        // a missing item from a denied one.
        when (authResult) {
            AuthorizationResult.OK -> return
            AuthorizationResult.NOT_FOUND -> {
                // The guard avoids building the message string when debug logging is off.
                if (LOG.isDebugEnabled) {
                    LOG.debug("$checkedRole does not exist")
                }
                throw NotFoundException(
                    "Failed permission check on $checkedRole"
                )
            }
            AuthorizationResult.NOT_ALLOWED -> {
                if (LOG.isDebugEnabled) {
                    LOG.debug("$profileId is not allowed to $checkedRole")
                }
                throw NotAllowedException(
                    "Failed permission check on $checkedRole"
                )
            }
        }
    }
}
