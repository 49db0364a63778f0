package de.braretix.chat.model

import de.braretix.search.shared.model.SearchSortBy
import de.braretix.search.shared.model.SearchSortDirection
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

enum class SearchSortType(val sortBy: SearchSortBy, val sortDirection: SearchSortDirection) {
    RELEVANCE(SearchSortBy.RELEVANCE, SearchSortDirection.DESC),
    ALPHABETICAL(SearchSortBy.TITLE, SearchSortDirection.ASC),
    ACTIVITY(SearchSortBy.MODIFIED_AT, SearchSortDirection.DESC);

    companion object {
        fun toPageable(offset: Offset, sort: SearchSortType): Pageable =
            Offset.toPageable(offset, Sort.by(Sort.Direction.valueOf(sort.sortDirection.name), sort.sortBy.name))
    }
}
