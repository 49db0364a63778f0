// Stands in for the maker's search library (de.braretix.search.shared): the client of the search service's internal search API.
package de.braretix.search.shared

import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse

class SearchServiceInternalConnector(searchUrl: String) {
    private val http = SearchServiceHttp(searchUrl)

    fun search(param: SearchParam): SearchResponse =
        http.objectMapper.readValue(http.post("/internal/search", param))
}
