// Stands in for the maker's search library (de.braretix.search.shared): the searching profile, "PROFILE,<id>".
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonValue

data class ProfileId(val value: Long) {
    @JsonValue
    fun toCanonicalId(): String = "$TYPE,$value"

    override fun toString(): String = toCanonicalId()

    companion object {
        const val TYPE = "PROFILE"

        fun fromCanonicalId(canonicalId: String): ProfileId {
            val value = canonicalId.removePrefix("$TYPE,").takeIf { it != canonicalId }?.toLongOrNull()
            return ProfileId(checkNotNull(value) { "Invalid profile id: $canonicalId" })
        }
    }
}
