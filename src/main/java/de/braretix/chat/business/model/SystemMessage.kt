/*
 * Message kind that carries a structured payload instead of user-written text, still with an
 * author and timestamps.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class SystemMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    val payload: ChatMessagePayload,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
) : ChatMessage()
