// Stands in for the permission client library: a record the broker did not acknowledge.
package de.braretix.permission.client.kafka

class WaitForOffsetException(message: String, cause: Throwable) : RuntimeException(message, cause)
