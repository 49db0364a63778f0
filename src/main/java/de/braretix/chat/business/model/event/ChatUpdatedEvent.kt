/*
 * Emitted by ChatService with a chat's state before and after an update. chatId is read from the
 * new state.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId

data class ChatUpdatedEvent(val source: Any, val oldChat: Chat, val newChat: Chat, val updater: ProfileId) {
    val chatId: ChatId
        get() = newChat.id
}
