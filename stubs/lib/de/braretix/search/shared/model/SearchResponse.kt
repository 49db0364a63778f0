// Stands in for the maker's search library (de.braretix.search.shared): the search service's answer.
package de.braretix.search.shared.model

import java.time.OffsetDateTime

data class SearchResponse(
    val results: List<SearchHit>,
    val totalCount: Long,
)

data class SearchHit(
    val id: String,
    val type: SearchType,
    val title: String,
    val tenantId: TenantId,
    val createDate: OffsetDateTime,
    val modifyDate: OffsetDateTime,
    val categoricSearchFields: Map<String, List<String>> = emptyMap(),
)
