/*
 * Signals a deleted message, carrying the chat it belonged to.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatMessageId

data class ChatMessageDeletedEvent(val source: Any, val chat: Chat, val chatMessageId: ChatMessageId)
