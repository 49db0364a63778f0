// Stands in for the push notification client library (Juno): the body of Juno's error answers.
package de.braretix.pushnotification.client.model.error

data class ErrorResponse(val code: ErrorCode)
