// Stands in for the maker's search library (de.braretix.search.shared): a query to the search service.
package de.braretix.search.shared.model

data class SearchParam(
    val tenantId: TenantId,
    val searchBy: ProfileId,
    val types: Set<SearchType>,
    val query: String,
    val searchSubSet: Set<SearchableId> = emptySet(),
    val attributes: Map<String, List<String>> = emptyMap(),
    val offset: Int = 0,
    val limit: Int = 20,
    val sortBy: SearchSortBy = SearchSortBy.RELEVANCE,
    val sortDirection: SearchSortDirection = SearchSortDirection.DESC,
)
