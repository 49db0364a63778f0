package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatReadDateAndCount
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.mobile.model.MobileAction.Companion.toMobileActions
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import java.time.Instant

typealias UserParticipants = Map<ProfileId, MobileRole>

typealias UserGroupParticipants = Map<UserGroupId, MobileRole>

data class MobileChat(
    val id: ChatId,
    val type: MobileChatType,
    val title: String,
    val imageId: MobileImageId? = null,
    val userParticipants: UserParticipants = emptyMap(),
    val userGroupParticipants: UserGroupParticipants = emptyMap(),
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val lastMessageDate: Instant,
    val unreadMessagesCount: Int = 0,
    val markedAsUnread: Boolean = false,
    val amIMentioned: Boolean = false,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val readDate: Instant? = null,
    val teaserMessage: String? = null,
    val allowedActions: Set<MobileAction> = emptySet(),
) {
    companion object {
        fun Chat.toMobileChat(
            title: String,
            userPermissions: Map<ProfileId, PermissionType> = emptyMap(),
            userGroupPermissions: Map<UserGroupId, PermissionType> = emptyMap(),
            oneOnOneChatPartner: Profile? = null,
            chatReadDateAndCount: ChatReadDateAndCount? = null,
            teaserMessage: String? = null,
            allowedActions: AllowedActions,
        ): MobileChat {
            return MobileChat(
                id = id,
                type = MobileChatType.toMobileChatType(this),
                title = title,
                imageId = getMobileImageId(oneOnOneChatPartner),
                userParticipants = userPermissions.mapValues { (_, permissionType) ->
                    MobileRole.toMobileRole(
                        permissionType
                    )
                },
                userGroupParticipants = userGroupPermissions.mapValues { (_, permissionType) ->
                    MobileRole.toMobileRole(
                        permissionType
                    )
                },
                lastMessageDate = sortDate,
                unreadMessagesCount = chatReadDateAndCount?.unreadCount?.toInt() ?: 0,
                readDate = chatReadDateAndCount?.readDate,
                markedAsUnread = chatReadDateAndCount?.markedAsUnread ?: false,
                amIMentioned = chatReadDateAndCount?.amIMentioned ?: false,
                teaserMessage = teaserMessage,
                allowedActions = allowedActions.toMobileActions()
            )
        }

        /** Keeps only id and type; everything else is blanked or defaulted. */
        fun MobileChat.toInvisibleChat(): MobileChat {
           return MobileChat(
               id = id,
                type = type,
               title ="",
               lastMessageDate = Instant.EPOCH
           )
        }

        private fun Chat.getMobileImageId(oneOnOneChatPartner: Profile?) =
            when (this) {
                is MultiUserChat -> iconId?.let { MobileImageId.toMobileImageId(it) }
                is OneOnOneChat -> MobileImageId.toMobileImageId(
                    Profile.getStatusDependentImageUrl(oneOnOneChatPartner)
                )
            }
    }

}
