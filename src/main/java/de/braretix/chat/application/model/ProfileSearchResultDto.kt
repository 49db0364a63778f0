package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchResult
import de.braretix.search.shared.model.SearchType

data class ProfileSearchResultDto(
    override val id: ProfileId,
    override val type: SearchType,
    override val result: ProfileDto,
    val oneOnOneChatId: ChatId?,
) : SearchResultDto<ProfileId, ProfileDto> {
    companion object {
        /**
         * The id is the profile's id. oneOnOneChatId is null when none is passed.
         */
        fun toProfileSearchResultDto(searchResult: SearchResult, profile: ProfileDto, oneOnOneChatId: ChatId?) =
            ProfileSearchResultDto(profile.id, searchResult.type, profile, oneOnOneChatId)
    }
}
