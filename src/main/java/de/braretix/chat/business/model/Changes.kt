/*
 * A bundle of changed data: chats, messages and the messages they cite, reactions, profiles,
 * groups, settings, plus the ids of left chats and removed reactions, which default to empty.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ReactionId

data class Changes(
    val chats: List<Chat>,
    val messages: List<ChatMessage>,
    val citedMessages: List<ChatMessage>,
    val reactions: List<ChatMessageReaction>,
    val profiles: List<Profile>,
    val userGroups: List<UserGroup>,
    val chatSettings: List<ChatSettings>,
    val leftChats: Set<ChatId>,
    val deletedReactions: Set<ReactionId> = emptySet(),
)
