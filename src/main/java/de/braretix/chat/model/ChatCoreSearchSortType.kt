package de.braretix.chat.model

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

enum class ChatCoreSearchSortType(private val property: String, private val direction: Sort.Direction) {
    RELEVANCE("score", Sort.Direction.DESC),
    ACTIVITY("modify_date", Sort.Direction.DESC);

    val solrSortValue: String
        get() = "$property ${direction.name.lowercase()}"

    companion object {
        fun toPageable(offset: Offset, sort: ChatCoreSearchSortType): Pageable =
            Offset.toPageable(offset, Sort.by(sort.direction, sort.property))
    }
}
