// Stands in for the maker's search library (de.braretix.search.shared): how search results are sorted.
package de.braretix.search.shared.model

enum class SearchSortBy {
    RELEVANCE,
    TITLE,
    CREATED_AT,
    MODIFIED_AT,
}

enum class SearchSortDirection {
    ASC,
    DESC,
}
