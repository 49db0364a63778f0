// Stands in for the push notification client library (Juno): the error codes Juno answers with.
package de.braretix.pushnotification.client.model.error

enum class ErrorCode {
    LICENSE_INVALID,
    LICENSE_EXPIRED,
    INTERNAL,
}
