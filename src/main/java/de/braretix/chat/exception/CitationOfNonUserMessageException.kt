/*
 * Validation failure for citing a non-user message; errorCode stays null.
 */
package de.braretix.chat.exception

class CitationOfNonUserMessageException(message: String) : ValidationException(message)
