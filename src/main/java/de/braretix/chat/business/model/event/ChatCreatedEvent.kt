/*
 * Emitted by ChatService.createChat with the saved chat and its creator. chatId is read from the
 * chat.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId

data class ChatCreatedEvent(val source: Any, val chat: Chat, val creator: ProfileId) {
    val chatId: ChatId
        get() = chat.id
}
