/*
 * Turns either of two paging shapes, a page number with a size or an offset with a limit, into a
 * Spring Data Pageable or into the offset/limit form.
 */
package de.braretix.chat.model

import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

sealed interface Offset {
    companion object {
        @JvmName("toPageableOf") fun toPageable(offset: Offset, sort: Sort = Sort.unsorted()): Pageable = offset.toPageable(sort)

        fun Offset.toPageable(sort: Sort = Sort.unsorted()): Pageable = when (this) {
            is PageOffset -> PageRequest.of(page, size, sort)
            is LimitOffset -> OffsetBasedPageRequest(offset = offset, limit = limit, sort = sort)
        }

        fun Offset.asLimitOffset(): LimitOffset = when (this) {
            is LimitOffset -> this
            is PageOffset -> LimitOffset(offset = page * size, limit = size)
        }
    }
}
