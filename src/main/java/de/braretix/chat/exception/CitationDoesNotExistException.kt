/*
 * Validation failure for a missing citation; errorCode is left null.
 */
package de.braretix.chat.exception

class CitationDoesNotExistException(message: String) : ValidationException(message)
