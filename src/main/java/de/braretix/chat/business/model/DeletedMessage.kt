/*
 * The message kind that replaces a removed message. It keeps only the identity, chat, author and
 * timestamps, with no content.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class DeletedMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
) : ChatMessage()
