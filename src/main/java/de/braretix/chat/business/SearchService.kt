/*
 * Builds SearchParam requests for the shared search connector and turns each SearchResponse into a
 * Spring Data Page. Both methods derive a Pageable from the Offset and sort type. They pass its
 * offset and page size as the request's offset and limit, and map the chat tenant and profile ids
 * into the search library's id types through the canonical id. suggestChat narrows results with
 * the caller's types, a searchable subset and a chat type attribute, while suggestUser searches
 * profiles only.
 */
package de.braretix.chat.business

import de.braretix.chat.model.Offset
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchResult
import de.braretix.chat.model.SearchSortType
import de.braretix.chat.model.TenantId
import de.braretix.chat.search.ChatSolrIndexDataLoader
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service

@Service
class SearchService(private val searchServiceInternalConnector: SearchServiceInternalConnector) {

    fun suggestChat(
        query: String,
        types: Set<SearchType>,
        sort: SearchSortType,
        searchBy: ProfileId,
        tenantId: TenantId,
        offset: Offset,
    ): Page<SearchResult> {
        // The Pageable is built before the empty check so that even the empty page carries the
        // requested position and sort.
        val pageable = SearchSortType.toPageable(offset, sort)
        // With no types requested, the search connector is never called and an empty page with a
        // total of 0 is returned.
        if (types.isEmpty()) {
            return PageImpl(emptyList(), pageable, 0)
        }
        // The subset holds exactly one id, converted from the searcher's own canonical id.
        val searchableIds = setOf(SearchableId.fromCanonicalId(searchBy.toCanonicalId()))

        // We only want to return one-on-one chats
        val attributes = mapOf(ChatSolrIndexDataLoader.CHAT_TYPE to listOf("ONE_ON_ONE"))
        // pageable.offset is a Long and is narrowed to Int for the request.
        return searchServiceInternalConnector.search(
            SearchParam(
                tenantId = de.braretix.search.shared.model.TenantId(tenantId.value),
                searchBy = de.braretix.search.shared.model.ProfileId.fromCanonicalId(searchBy.toCanonicalId()),
                types = types,
                searchSubSet = searchableIds,
                query = query,
                attributes = attributes,
                offset = pageable.offset.toInt(),
                limit = pageable.pageSize,
                sortBy = sort.sortBy,
                sortDirection = sort.sortDirection,
            )
        ).toSearchResults(pageable)
    }

    /**
     * The types are fixed to PROFILE, so there is no empty-types guard here, and no subset or
     * attributes are sent.
     */
    fun suggestUser(
        query: String,
        searchBy: ProfileId,
        tenantId: TenantId,
        offset: Offset,
        sort: SearchSortType = SearchSortType.ALPHABETICAL,
    ): Page<SearchResult> {
        val pageable = SearchSortType.toPageable(offset, sort)
        return searchServiceInternalConnector.search(
            SearchParam(
                tenantId = de.braretix.search.shared.model.TenantId(tenantId.value),
                searchBy = de.braretix.search.shared.model.ProfileId.fromCanonicalId(searchBy.toCanonicalId()),
                query = query,
                types = setOf(SearchType.PROFILE),
                offset = pageable.offset.toInt(),
                limit = pageable.pageSize,
                sortBy = sort.sortBy,
                sortDirection = sort.sortDirection,
            )
        ).toSearchResults(pageable)
    }

    companion object {
        /**
         * The page total comes from the response's totalCount, not from the number of mapped
         * results, so paging covers all matches.
         */
        private fun SearchResponse.toSearchResults(
            pageable: Pageable,
        ): Page<SearchResult> = PageImpl(results.map { SearchResult.toSearchResult(it) }, pageable, totalCount)
    }
}
