/*
 * Thrown for a duplicate message, carrying the id that already exists.
 */
package de.braretix.chat.exception

import de.braretix.chat.model.ChatMessageId

class ChatMessageAlreadyExistsException(val chatMessageId: ChatMessageId, message: String) : RuntimeException(message)
