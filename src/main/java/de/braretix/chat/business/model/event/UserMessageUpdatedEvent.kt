/*
 * Carries the updated message and its chat id as separate fields.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId

data class UserMessageUpdatedEvent(val source: Any, val chatMessage: UserMessage, val chatId: ChatId)
