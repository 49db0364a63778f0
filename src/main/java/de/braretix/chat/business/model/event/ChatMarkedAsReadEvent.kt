/*
 * Signals that a profile marked a chat as read.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId

data class ChatMarkedAsReadEvent(val source: Any, val chatId: ChatId, val profileId: ProfileId)
