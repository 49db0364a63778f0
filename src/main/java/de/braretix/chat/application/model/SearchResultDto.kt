package de.braretix.chat.application.model

import de.braretix.chat.model.Id
import de.braretix.search.shared.model.SearchType

/**
 * Typed search hit. The id type matches the result, e.g. ProfileId with ProfileDto.
 */
sealed interface SearchResultDto<I : Id, T> {
    val id: I
    val type: SearchType
    val result: T
}
