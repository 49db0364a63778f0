/*
 * One author's reaction string on a message, with creation and update times.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class ChatMessageReaction(
    val messageId: ChatMessageId,
    val authorId: ProfileId,
    val reaction: String,
    val createdAt: Instant,
    val updatedAt: Instant,
)
