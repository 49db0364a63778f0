// Stands in for the maker's search library (de.braretix.search.shared): the id of a searchable document, "TYPE,value".
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonValue

data class SearchableId(val type: String, val value: String) {
    @JsonValue
    fun toCanonicalId(): String = "$type,$value"

    override fun toString(): String = toCanonicalId()

    companion object {
        fun fromCanonicalId(canonicalId: String): SearchableId {
            val parts = canonicalId.split(',', limit = 2)
            check(parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) { "Invalid searchable id: $canonicalId" }
            return SearchableId(parts[0], parts[1])
        }
    }
}
