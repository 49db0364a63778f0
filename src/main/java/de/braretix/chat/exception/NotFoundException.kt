/*
 * Unchecked exception carrying only a message, for missing resources.
 */
package de.braretix.chat.exception

class NotFoundException(message: String) : RuntimeException(message)
