/*
 * Turns chat data into display strings in the viewer's locale: message teasers, message bodies,
 * system-event texts, chat titles, and profile and user-group names. Each public method builds a
 * Context from the AuthorizationContext, holding the viewer's profile id and locale, and passes it
 * to private helpers. These helpers choose a "you" or a third-person message key by comparing ids
 * with the viewer, then resolve the key through the Spring ResourceBundleMessageSource. Profile
 * and group names are loaded in batches from ProfileService and UserGroupService. Missing entries,
 * and profiles whose status is DELETED, turn into a localized placeholder.
 */
package de.braretix.chat.business

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.UserGroupId

import java.util.Locale

import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service

@Service
open class ChatLocalizationService(
    private val resourceBundle: ResourceBundleMessageSource,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
) {

    /**
     * Per-call snapshot of who is viewing and in which language; currentUser is compared against
     * authors and participants to pick second-person wording.
     */
    private data class Context(
        val currentUser: ProfileId,
        val locale: Locale,
    ) {
        constructor(authContext: AuthorizationContext) : this(
            currentUser = authContext.profileId,
            locale = authContext.locale,
        )
    }

    /**
     * Returns null for system messages. Deleted messages use the same text as localizeMessage.
     * User messages get their teaser from UserMessage.teaserMessage, which receives the file-name
     * flag. Both non-null cases then pass through localizeTeaserText to gain a "from me" or "from
     * other" frame.
     */
    open fun localizeTeaser(
        message: ChatMessage,
        chat: Chat,
        author: Profile?,
        authContext: AuthorizationContext,
        addMimeTypePrefixToFileNames: Boolean = false,
    ): String? {
        val context = Context(authContext)
        // The when has no else branch, so as an expression it compiles only while these three
        // cases cover ChatMessage; a new message type needs a branch here and in localizeMessage.
        return when (message) {
            is SystemMessage -> null // System messages don't create teasers.
            is DeletedMessage -> localizeTeaserText(context, localizeDeletedMessage(context), chat, author)
            is UserMessage ->
                localizeTeaserText(
                    context,
                    UserMessage.teaserMessage(message, addMimeTypePrefixToFileNames),
                    chat,
                    author,
                )
        }
    }

    /**
     * User messages come back exactly as stored, with no translation. Only system and deleted
     * messages are resolved through message keys.
     */
    open fun localizeMessage(message: ChatMessage, authContext: AuthorizationContext): String? {
        val context = Context(authContext)
        return when (message) {
            is UserMessage -> message.message
            is SystemMessage -> localizeSystemMessage(context, message)
            is DeletedMessage -> localizeDeletedMessage(context)
        }
    }

    /**
     * A multi-user chat keeps its own stored title. A one-on-one chat is titled with the partner's
     * full name, or the deleted-user text when the partner is null or deleted.
     */
    open fun localizeTitleWithoutPrefix(
        chat: Chat,
        oneOnOneChatPartner: Profile?,
        authContext: AuthorizationContext,
    ): String {
        val context = Context(authContext)
        return when (chat) {
            is MultiUserChat -> chat.title
            is OneOnOneChat -> localizeOneOnOneChatTitle(context, oneOnOneChatPartner, false)
        }
    }

    /**
     * Same null and deleted handling as the plain title, but a live partner's name is wrapped in a
     * template chosen by the partner's status.
     */
    open fun localizeOneOnOneChatTitleWithPrefix(
        oneOnOneChatPartner: Profile?,
        authContext: AuthorizationContext,
    ): String {
        val context = Context(authContext)
        return localizeOneOnOneChatTitle(context, oneOnOneChatPartner, true)
    }

    /**
     * Only the all-tenant-users group gets a translated name; every other group shows its stored
     * name unquoted, unlike in system messages.
     */
    open fun localizeName(userGroup: UserGroup, authContext: AuthorizationContext): String {
        val context = Context(authContext)
        return if (userGroup.isAllTenantUsersGroup) {
            resolveMessage(context, "chat.group.allUsers")
        } else {
            userGroup.name
        }
    }

    open fun localizeName(profile: Profile, authContext: AuthorizationContext): String {
        return localizeProfileName(Context(authContext), profile)
    }

    /**
     * A null partner and a status for which ProfileStatus.getDeleted returns true both give the
     * same "chat.user.deleted" text, before any prefix is considered.
     */
    private fun localizeOneOnOneChatTitle(context: Context, oneOnOneChatPartner: Profile?, withPrefix: Boolean): String {
        return if (oneOnOneChatPartner == null || ProfileStatus.getDeleted(oneOnOneChatPartner.status)) {
            resolveMessage(context, "chat.user.deleted")
        } else {
            if (withPrefix) localizeProfileTitlePrefix(context, oneOnOneChatPartner) else oneOnOneChatPartner.fullName
        }
    }

    /**
     * Each status has its own key and receives the full name as argument {0}. The when lists the
     * statuses without an else, so adding a ProfileStatus value requires a new branch.
     */
    private fun localizeProfileTitlePrefix(context: Context, profile: Profile): String {
        return when (profile.status) {
            ProfileStatus.INACTIVE -> resolveMessage(context, "chat.user.status.inactive", profile.fullName)
            ProfileStatus.BLOCKED -> resolveMessage(context, "chat.user.status.blocked", profile.fullName)
            ProfileStatus.INACTIVE_BLOCKED ->
                resolveMessage(context, "chat.user.status.inactiveBlocked", profile.fullName)
            ProfileStatus.ACTIVE -> resolveMessage(context, "chat.user.status.active", profile.fullName)
            ProfileStatus.DELETED -> resolveMessage(context, "chat.user.status.deleted", profile.fullName)
        }
    }

    /**
     * A null author makes author?.id null, which never equals the viewer's id, so it falls
     * through. In a multi-user chat it is then named by the Profile? overload of
     * localizeProfileName, which yields the deleted-user text. One-on-one teasers from the partner
     * carry no name, since the title already identifies them.
     */
    private fun localizeTeaserText(context: Context, text: String, chat: Chat, author: Profile?): String {
        return if (author?.id == context.currentUser) {
            resolveMessage(context, "chat.teaser.fromMe", text)
        } else if (chat is MultiUserChat) {
            resolveMessage(context, "chat.teaser.fromOther", localizeProfileName(context, author), text)
        } else {
            text
        }
    }

    /**
     * Dispatches on the payload type. Title, icon, creation and membership events pass the message
     * author so the wording can switch to "you" when the viewer performed the action.
     */
    private fun localizeSystemMessage(context: Context, systemMessage: SystemMessage): String {
        return when (val payload = systemMessage.payload) {
            is ChatMessagePayload.ChatTitleChanged ->
                localizeChatTitleChanged(context, payload, systemMessage.author)
            is ChatMessagePayload.ChatIconChanged -> localizeChatIconChanged(context, systemMessage.author)
            is ChatMessagePayload.ChatCreated -> localizeChatCreated(context, payload, systemMessage.author)
            is ChatMessagePayload.PersonDeleted -> localizePersonDeleted(context)
            is ChatMessagePayload.UserGroupDeleted -> localizeUserGroupDeleted(context)
            is ChatMessagePayload.AddedToChat -> localizeAddedToChat(context, payload, systemMessage.author)
            is ChatMessagePayload.RemovedFromChat -> localizeRemovedFromChat(context, payload, systemMessage.author)
        }
    }

    /**
     * The viewer's own change uses old and new titles as {0} and {1}. Someone else's change shifts
     * them to {1} and {2}, with the author's name at {0}.
     */
    private fun localizeChatTitleChanged(
        context: Context,
        payload: ChatMessagePayload.ChatTitleChanged,
        author: ProfileId,
    ): String {
        return if (context.currentUser == author) {
            resolveMessage(context, "chat.system.message.youChangedTitle", payload.oldTitle, payload.newTitle)
        } else {
            resolveMessage(
                context,
                "chat.system.message.someoneChangedTitle",
                localizeProfileName(context, author),
                payload.oldTitle,
                payload.newTitle,
            )
        }
    }

    private fun localizeChatIconChanged(context: Context, author: ProfileId): String {
        return if (context.currentUser == author) {
            resolveMessage(context, "chat.system.message.youChangedIcon")
        } else {
            resolveMessage(context, "chat.system.message.someoneChangedIcon", localizeProfileName(context, author))
        }
    }

    /**
     * Mirrors the title case: the created chat's title is {0} for the viewer and {1} after the
     * author's name otherwise.
     */
    private fun localizeChatCreated(
        context: Context,
        payload: ChatMessagePayload.ChatCreated,
        author: ProfileId,
    ): String {
        return if (context.currentUser == author) {
            resolveMessage(context, "chat.system.message.youCreatedChat", payload.title)
        } else {
            resolveMessage(context, "chat.system.message.someoneCreatedChat", localizeProfileName(context, author), payload.title)
        }
    }

    /**
     * Carries no names, so the text is the same for every viewer.
     */
    private fun localizePersonDeleted(context: Context): String {
        return resolveMessage(context, "chat.system.message.aDeletedUserWasRemovedFromTheConversation")
    }

    private fun localizeUserGroupDeleted(context: Context): String {
        return resolveMessage(context, "chat.system.message.aDeletedUserGroupWasRemovedFromTheConversation")
    }

    /**
     * Branches are checked in order, so a single added participant who is the viewer gets
     * "youWereAdded" before the generic single case. Example with the viewer as author and 7 added
     * profiles, none of them the viewer: 5 names are shown, N = 7 - 5 = 2, and the updater is the
     * dative "you" text.
     */
    private fun localizeAddedToChat(
        context: Context,
        payload: ChatMessagePayload.AddedToChat,
        author: ProfileId,
    ): String {
        val participants = payload.participants
        // Membership is tested on the full participant set, so the viewer counts as affected even
        // though localizeDisplayNames drops the viewer's own id from the name lists.
        val currentUserAffected = participants.contains(context.currentUser)
        val localizedDisplayNames = localizeDisplayNames(context, currentUserAffected, participants)
        val localizedUpdaterName = localizeUpdaterName(context, author)
        return when {
            participants.size == 1 && currentUserAffected ->
                resolveMessage(context, "chat.system.message.youWereAdded", localizedUpdaterName)
            participants.size == 1 ->
                resolveMessage(
                    context,
                    "chat.system.message.oneWasAdded",
                    localizedDisplayNames.first(),
                    localizedUpdaterName,
                )
            // All names except the last are comma-joined into one argument, and the last name is a
            // separate argument. For the viewer plus A and B, that gives "You, A" and "B" after
            // alphabetical sorting of A and B.
            participants.size <= PROFILE_AND_GROUP_DISPLAY_LIMIT ->
                resolveMessage(
                    context,
                    "chat.system.message.someWereAdded",
                    localizedDisplayNames.take(localizedDisplayNames.size - 1).joinToString(),
                    localizedDisplayNames.last(),
                    localizedUpdaterName,
                )
            else ->
                resolveMessage(
                    context,
                    "chat.system.message.someAndNAdditionalWereAdded",
                    localizedDisplayNames.joinToString(),
                    participants.size - PROFILE_AND_GROUP_DISPLAY_LIMIT,
                    localizedUpdaterName,
                )
        }
    }

    /**
     * The author appearing among the removed participants selects the "left" wording instead of
     * "removed". The viewer's own cases are tested first, so a viewer who removed only themselves
     * sees "youLeft".
     */
    private fun localizeRemovedFromChat(
        context: Context,
        payload: ChatMessagePayload.RemovedFromChat,
        author: ProfileId,
    ): String {
        val participants = payload.participants
        val currentUserAffected = participants.contains(context.currentUser)
        // This is checked on the whole set, but the "left" keys are chosen only when exactly one
        // participant was removed; larger removals always use the "removed" wording.
        val authorRemovedHerself = participants.contains(author)
        val displayNames = localizeDisplayNames(context, currentUserAffected, participants)
        val updaterName = localizeUpdaterName(context, author)

        val coreMessage: String = when {
            participants.size == 1 && currentUserAffected && authorRemovedHerself ->
                resolveMessage(context, "chat.system.message.youLeft")
            participants.size == 1 && currentUserAffected ->
                resolveMessage(context, "chat.system.message.youWereRemoved", updaterName)
            participants.size == 1 && authorRemovedHerself ->
                resolveMessage(context, "chat.system.message.oneLeft", displayNames.first())
            participants.size == 1 ->
                resolveMessage(context, "chat.system.message.oneWasRemoved", displayNames.first(), updaterName)
            participants.size <= PROFILE_AND_GROUP_DISPLAY_LIMIT ->
                resolveMessage(
                    context,
                    "chat.system.message.someWereRemoved",
                    displayNames.take(displayNames.size - 1).joinToString(),
                    displayNames.last(),
                    updaterName,
                )
            else ->
                resolveMessage(
                    context,
                    "chat.system.message.someAndNAdditionalWereRemoved",
                    displayNames.joinToString(),
                    participants.size - PROFILE_AND_GROUP_DISPLAY_LIMIT,
                    updaterName,
                )
        }

        // The suffix is concatenated with no separator, so any spacing has to come from the suffix
        // texts themselves; an empty suffix leaves the core message unchanged.
        return coreMessage + localizeStaysInChatSuffix(context, payload, currentUserAffected)
    }

    /**
     * Priority is viewer, then single other person, then several. Example: A and B are removed,
     * only A stays through a group, and the viewer is not affected. oneStaysInChat is false
     * because two participants were removed, so the "someStaySuffix" is used.
     */
    private fun localizeStaysInChatSuffix(
        context: Context,
        payload: ChatMessagePayload.RemovedFromChat,
        currentUserAffected: Boolean,
    ): String {
        val removedProfileIdsStayingInUserGroups = payload.removedProfileIdsStayingInUserGroups
        val participants = payload.participants
        // Requires the viewer to be among the removed participants as well as among the ids that
        // stay through user groups.
        val currentUserStaysInChat = currentUserAffected && removedProfileIdsStayingInUserGroups.contains(context.currentUser)
        val oneStaysInChat = !currentUserStaysInChat && participants.size == 1 && removedProfileIdsStayingInUserGroups.size == 1
        val someStayInChat = !oneStaysInChat && removedProfileIdsStayingInUserGroups.isNotEmpty()
        return when {
            currentUserStaysInChat -> resolveMessage(context, "chat.system.message.youStaySuffix")
            oneStaysInChat -> resolveMessage(context, "chat.system.message.oneStaysSuffix")
            someStayInChat -> resolveMessage(context, "chat.system.message.someStaySuffix")
            else -> ""
        }
    }

    /**
     * The viewer as updater is rendered with the "youDative" key; anyone else is looked up by
     * profile id.
     */
    private fun localizeUpdaterName(context: Context, updater: ProfileId): String {
        return if (context.currentUser == updater) {
            resolveMessage(context, "chat.system.message.youDative")
        } else {
            localizeProfileName(context, updater)
        }
    }

    private fun localizeDeletedMessage(context: Context): String {
        return resolveMessage(context, "chat.message.deleted")
    }

    /**
     * Builds at most PROFILE_AND_GROUP_DISPLAY_LIMIT names in the order "You" entry, group names,
     * profile names. Groups are taken first and profiles fill only the remaining slots.
     */
    private fun localizeDisplayNames(
        context: Context,
        currentUserAffected: Boolean,
        participants: Set<ParticipantId>,
    ): List<String> {
        val profileIds = ArrayList<ProfileId>()
        val userGroupIds = ArrayList<UserGroupId>()
        for (participantId in participants) {
            if (participantId is ProfileId && participantId != context.currentUser) {
                profileIds.add(participantId)
            }
            if (participantId is UserGroupId && participantId != context.currentUser) {
                userGroupIds.add(participantId)
            }
        }
        // One slot is reserved for the "You" entry when the viewer is affected. Example: limit 4
        // with 3 groups and 4 other profiles gives 3 groups plus 1 profile.
        val limit = PROFILE_AND_GROUP_DISPLAY_LIMIT - (if (currentUserAffected) 1 else 0)
        // The ids are ordered by the given comparator before truncation, so that comparator
        // decides which ids survive the cut.
        val userGroupIdsToDisplay = userGroupIds
            .sortedWith(ChatLocalizationServiceLocalizeDisplayNamesInlinedSortedByClosure<UserGroupId>())
            .take(limit)
        val profileIdsToDisplay = profileIds
            .sortedWith(ChatLocalizationServiceLocalizeDisplayNamesInlinedSortedByClosure2<ProfileId>())
            .take(limit - userGroupIdsToDisplay.size)
        val currentUserDisplayName: List<String> = if (currentUserAffected) {
            listOf(resolveMessage(context, "chat.system.message.youCapital"))
        } else {
            emptyList()
        }
        // Names are sorted again as strings after truncation, so the displayed order is
        // alphabetical within groups and within profiles, not the comparator's order.
        val userGroupNames: List<String> = localizeUserGroupNames(context, userGroupIdsToDisplay).sorted()
        val profileNames: List<String> = localizeProfileNames(context, profileIdsToDisplay).sorted()
        return currentUserDisplayName + userGroupNames + profileNames
    }

    private fun localizeProfileName(context: Context, profileId: ProfileId): String {
        // A single id goes through the batch lookup, which returns exactly one entry per input id,
        // so first() always has an element.
        return localizeProfileNames(context, setOf(profileId)).first()
    }

    /**
     * Makes one service call with the ids deduplicated into a set. Results are mapped back in
     * input order, and ids missing from the result give a null profile, which becomes the
     * deleted-user text.
     */
    private fun localizeProfileNames(context: Context, profileIds: Collection<ProfileId>): List<String> {
        val profiles = profileService.findByIds(profileIds.toSet())
        return profileIds.map { profileId ->
            localizeProfileName(context, profiles[profileId])
        }
    }

    /**
     * Only the DELETED status hides the name here; inactive and blocked profiles still show their
     * full name.
     */
    private fun localizeProfileName(context: Context, profile: Profile?): String {
        return if (profile == null || profile.status == ProfileStatus.DELETED) {
            resolveMessage(context, "chat.user.deleted")
        } else {
            profile.fullName
        }
    }

    /**
     * A group missing from the lookup gets the unquoted "chat.group.deleted" text. Existing
     * groups, including the translated all-tenant group, are wrapped in double quotes.
     */
    private fun localizeUserGroupNames(context: Context, userGroupIds: Collection<UserGroupId>): List<String> {
        val userGroups = userGroupService.findByIds(userGroupIds.toSet())
        return userGroupIds.map { userGroupId ->
            val userGroup = userGroups[userGroupId]
            if (userGroup == null) {
                resolveMessage(context, "chat.group.deleted")
            } else if (userGroup.isAllTenantUsersGroup) {
                embedInQuotes(resolveMessage(context, "chat.group.allUsers"))
            } else {
                embedInQuotes(userGroup.name)
            }
        }
    }

    /**
     * Arguments fill the {0}, {1}, ... placeholders in order. With no arguments, null is passed
     * instead of an empty array, and an unknown code makes Spring throw NoSuchMessageException.
     */
    private fun resolveMessage(context: Context, code: String, vararg args: Any?): String {
        return resourceBundle.getMessage(code, if (args.isEmpty()) null else args, context.locale)
    }

    companion object {
        /**
         * This cap counts every displayed entry, including the "You" entry, across both groups and
         * profiles; the remainder is reported as a number.
         */
        private const val PROFILE_AND_GROUP_DISPLAY_LIMIT: Int = 5

        private fun embedInQuotes(text: String): String {
            return "\"$text\""
        }
    }
}
