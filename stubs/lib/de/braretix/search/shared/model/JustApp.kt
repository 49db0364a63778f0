// Stands in for the maker's search library (de.braretix.search.shared): the platform apps that index documents.
package de.braretix.search.shared.model

enum class JustApp(val searchTypes: Set<SearchType>) {
    CHAT(setOf(SearchType.CHAT)),
}
