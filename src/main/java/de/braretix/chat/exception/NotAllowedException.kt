/*
 * Unchecked exception carrying only a message, for forbidden operations.
 */
package de.braretix.chat.exception

class NotAllowedException(message: String) : RuntimeException(message)
