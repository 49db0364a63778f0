/*
 * Validation failure for a citation across chats; errorCode stays null.
 */
package de.braretix.chat.exception

class CrossChatCitationException(message: String) : ValidationException(message)
