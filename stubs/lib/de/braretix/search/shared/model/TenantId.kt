// Stands in for the maker's search library (de.braretix.search.shared): the tenant of a document, "TENANT,<uuid>".
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.util.UUID

data class TenantId(val value: UUID) {
    @JsonValue
    fun toCanonicalId(): String = "$TYPE,$value"

    override fun toString(): String = toCanonicalId()

    companion object {
        const val TYPE = "TENANT"

        @JvmStatic
        @JsonCreator
        fun fromCanonicalId(canonicalId: String): TenantId {
            check(canonicalId.startsWith("$TYPE,")) { "Invalid tenant id: $canonicalId" }
            return TenantId(runCatching { UUID.fromString(canonicalId.substringAfter(',')) }
                .getOrElse { throw IllegalStateException("Invalid tenant id: $canonicalId", it) })
        }
    }
}
