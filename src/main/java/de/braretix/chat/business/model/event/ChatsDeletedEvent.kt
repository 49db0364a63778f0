/*
 * Signals the deletion of a set of chats. ChatService.delete sends a one-element set.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId

data class ChatsDeletedEvent(val source: Any, val chatIds: Set<ChatId>)
