package de.braretix.chat.model

import java.util.UUID

abstract class UuidId : Id {
    abstract val value: UUID

    override fun toCanonicalId(): String = "$type,$value"

    override fun toString(): String = toCanonicalId()

    override fun equals(other: Any?): Boolean =
        other is UuidId && other.javaClass == javaClass && other.value == value

    override fun hashCode(): Int = value.hashCode()

    companion object {
        fun <T : UuidId> fromCanonicalId(canonicalId: String, constructor: (UUID) -> T): T {
            val uuid = UUID.fromString(canonicalId.substringAfter(',', ""))
            return constructor(uuid).also {
                check(canonicalId.substringBefore(',') == it.type) { "Invalid id type: $canonicalId" }
            }
        }
    }
}
