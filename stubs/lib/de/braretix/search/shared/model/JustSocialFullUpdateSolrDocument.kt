// Stands in for the maker's search library (de.braretix.search.shared): a full document handed to the search service.
package de.braretix.search.shared.model

import java.time.Instant

data class JustSocialFullUpdateSolrDocument(
    val id: SearchableId,
    val title: String,
    val justApp: JustApp,
    val searchType: SearchType,
    val tenantId: TenantId,
    val updatedAt: Instant,
    val createdAt: Instant,
    val userVisibleId: SearchableId,
    val onlyVisibleForRoles: Set<String>,
    val categoricSearchFields: Map<String, List<String>>,
)
