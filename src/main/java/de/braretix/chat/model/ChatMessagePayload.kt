package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(ChatMessagePayload.ChatTitleChanged::class, name = "CHAT_TITLE_CHANGED"),
    JsonSubTypes.Type(ChatMessagePayload.ChatIconChanged::class, name = "CHAT_ICON_CHANGED"),
    JsonSubTypes.Type(ChatMessagePayload.ChatCreated::class, name = "CHAT_CREATED"),
    JsonSubTypes.Type(ChatMessagePayload.PersonDeleted::class, name = "PERSON_DELETED"),
    JsonSubTypes.Type(ChatMessagePayload.UserGroupDeleted::class, name = "USER_GROUP_DELETED"),
    JsonSubTypes.Type(ChatMessagePayload.AddedToChat::class, name = "ADDED_TO_CHAT"),
    JsonSubTypes.Type(ChatMessagePayload.RemovedFromChat::class, name = "REMOVED_FROM_CHAT"),
)
sealed class ChatMessagePayload {
    data class ChatTitleChanged(val oldTitle: String, val newTitle: String) : ChatMessagePayload()

    object ChatIconChanged : ChatMessagePayload()

    data class ChatCreated(val title: String) : ChatMessagePayload()

    data class PersonDeleted(val profileId: ProfileId) : ChatMessagePayload()

    data class UserGroupDeleted(val userGroupId: UserGroupId) : ChatMessagePayload()

    data class AddedToChat(val participants: Set<ParticipantId>) : ChatMessagePayload()

    data class RemovedFromChat(
        val participants: Set<ParticipantId>,
        val removedProfileIdsStayingInUserGroups: Set<ProfileId>,
    ) : ChatMessagePayload()
}
