// Stands in for the maker's search library (de.braretix.search.shared): the kinds of searchable documents.
package de.braretix.search.shared.model

enum class SearchType {
    CHAT,
    PROFILE,
}
