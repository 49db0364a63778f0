/*
 * Signals a new message of any kind in a chat.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.ChatMessage

data class ChatMessageCreatedEvent(val source: Any, val chatMessage: ChatMessage)
