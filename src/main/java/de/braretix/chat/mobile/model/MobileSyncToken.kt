package de.braretix.chat.mobile.model

import java.time.Instant

data class MobileSyncToken(
    val syncTime: Instant,
) {
    fun encode(): String = syncTime.toEpochMilli().toString()

    override fun toString(): String = encode()

    companion object {
        fun decode(token: String) = MobileSyncToken(Instant.ofEpochMilli(token.toLong()))
    }
}
