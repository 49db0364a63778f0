// Stands in for the permission client library: waits until the broker has acknowledged the records sent.
package de.braretix.permission.client.kafka

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

class WaitForOffsets(private val sends: List<Future<*>>) {
    constructor(waitForOffsets: Stream<WaitForOffsets>) : this(waitForOffsets.toList().flatMap { it.sends })

    fun waitForOffsets() {
        sends.forEach {
            try {
                it.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (e: Exception) {
                throw WaitForOffsetException("Kafka did not acknowledge a permission record", e)
            }
        }
    }

    companion object {
        private const val TIMEOUT_SECONDS = 30L
    }
}
