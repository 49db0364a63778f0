package de.braretix.chat.model

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

data class OffsetBasedPageRequest(private val offset: Int, private val limit: Int, private val sort: Sort) : Pageable {
    override fun getPageNumber(): Int = offset / limit

    override fun getPageSize(): Int = limit

    override fun getOffset(): Long = offset.toLong()

    override fun getSort(): Sort = sort

    override fun next(): Pageable = copy(offset = offset + limit)

    override fun previousOrFirst(): Pageable = copy(offset = maxOf(offset - limit, 0))

    override fun first(): Pageable = copy(offset = 0)

    override fun withPage(pageNumber: Int): Pageable = copy(offset = pageNumber * limit)

    override fun hasPrevious(): Boolean = offset > 0
}
