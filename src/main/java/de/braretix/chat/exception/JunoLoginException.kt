/*
 * Login failure carrying an error code; every code except OTHER counts as a fatal licence error.
 */
package de.braretix.chat.exception

class JunoLoginException(val errorCode: ErrorCode) : RuntimeException("Login at Juno failed: $errorCode") {
    enum class ErrorCode {
        LICENSE_INVALID,
        LICENSE_EXPIRED,
        LICENSE_NOT_FOUND,
        OTHER,
    }

    fun isFatalLicenseError(): Boolean = errorCode != ErrorCode.OTHER
}
