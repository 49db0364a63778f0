/*
 * Open base for validation failures, with an optional errorCode that defaults to null.
 */
package de.braretix.chat.exception

open class ValidationException(message: String, val errorCode: String? = null) : RuntimeException(message)
