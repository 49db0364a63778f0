/*
 * Unchecked exception carrying only a message, for unauthenticated access.
 */
package de.braretix.chat.exception

class UnauthorizedException(message: String) : RuntimeException(message)
