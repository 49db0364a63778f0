/*
 * Turns raw search hits into page DTOs for the API. suggestChat gets chat and profile hits from
 * SearchService, and searchMessages gets message hits from ChatCoreSearchService. Each path then
 * batch-loads the profiles, chats, permissions and chat partners its hits refer to and maps every
 * hit to a DTO. The backend page's pageable and total are kept. In the suggestion path a missing
 * profile or permission throws an exception, while the message path silently drops hits whose chat
 * or author is not found.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatSearchResultDto
import de.braretix.chat.application.model.ChatSettingsDto
import de.braretix.chat.application.model.MessageSearchResultDto
import de.braretix.chat.application.model.MultiUserChatDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileSearchResultDto
import de.braretix.chat.application.model.SearchResultDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatCoreSearchService
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.SearchService
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatCoreSearchResult
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.PageOffset
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchResult
import de.braretix.chat.model.SearchSortType
import de.braretix.search.shared.model.SearchType

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.stereotype.Service

@Suppress("ktlint")
@Service
class SearchApplicationService(
  private val searchService: SearchService,
  private val chatCoreSearchService: ChatCoreSearchService,
  private val profileService: ProfileService,
  private val chatService: ChatService,
  private val chatLocalizationService: ChatLocalizationService,
  private val chatParticipantService: ChatParticipantService,
) {
  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(SearchApplicationService::class.java)
  }

  fun suggestChat(
    query: String,
    sortType: SearchSortType,
    page: Int,
    pageSize: Int,
    authContext: AuthorizationContext,
    onlyPersonResults: Boolean,
  ): Page<SearchResultDto<*, *>> {
    // With onlyPersonResults set, only profile hits are requested; otherwise both chats and
    // profiles are searched.
    val types = if (onlyPersonResults) setOf(SearchType.PROFILE) else setOf(SearchType.CHAT, SearchType.PROFILE)
    return searchService
      .suggestChat(
        query,
        types,
        sortType,
        authContext.profileId,
        authContext.tenantId,
        PageOffset(page, pageSize),
      ).let {
        // Only the content is replaced by DTOs, while pageable and totalElements come from the
        // backend page. Hits skipped in the mapping therefore shorten the content without changing
        // the reported total.
        PageImpl(it.toCommonCoreSearchResultDtos(authContext), it.pageable, it.totalElements)
      }
  }

  private fun Iterable<SearchResult>.toCommonCoreSearchResultDtos(
    authContext: AuthorizationContext,
  ): List<SearchResultDto<*, *>> {
    // Ids go into LinkedHashSets so duplicates collapse while hit order is kept, and each kind of
    // related data is loaded in a single batch call rather than once per hit.
    val profileIds = mapNotNullTo(LinkedHashSet(), SearchResult::profileId)
    val chatIds = mapNotNullTo(LinkedHashSet(), SearchResult::chatId)
    val profiles =
      profileService
        .findByIds(profileIds)
        .mapValues { ProfileDto.toProfileDto(it.value) }
    // Holds the allowed actions per chat id, leaving out temporary permissions. A CHAT hit without
    // an entry here fails at the checkNotNull below.
    val multiUserChatAllowedActions =
      authContext.toMultiUserChatsAllowedActionsWithoutTemporaryPermissions(chatIds)
    // Only multi-user chats are kept, keyed by id, and they are used only for the icon id. A chat
    // that was not found just yields a null icon.
    val multiUserChats =
      chatService
        .findByIds(chatIds)
        .values
        .filterIsInstance<MultiUserChat>()
        .associateBy(MultiUserChat::id)

    // Maps each found chat partner's profile id to the one-on-one chat id shared with the current
    // user. A profile without such a chat gets null in its DTO.
    val contactIdsByProfileIds =
      chatParticipantService
        .getOneOnOneChatIdByChatPartnerIds(profileIds, authContext.profileId)
    return mapNotNull {
      when (it.type) {
        SearchType.PROFILE ->
          ProfileId.fromCanonicalId(it.id).let { profileId ->
            ProfileSearchResultDto.toProfileSearchResultDto(
              it,
              profiles[profileId] ?: error("Could not load Profile with id $profileId"),
              contactIdsByProfileIds[profileId],
            )
          }

        SearchType.CHAT -> {
          val chatId = ChatId.fromCanonicalId(it.id)
          // chatType arrives as a string, so ChatType.valueOf throws for any name that is not a
          // ChatType constant.
          val chatType = it.chatType ?: error("ChatType is null for a chat searchResult")
          check(ChatType.valueOf(chatType) == ChatType.MULTI_USER_CHAT) {
            "OneOnOne Chats should be filtered by search queries, since oneOnOne chats should be handled as a person (chat partner)"
          }
          // Both last-message timestamps are taken from the hit's modifyDate. Settings are a fresh
          // ChatSettings for the current profile rather than stored ones, and the remaining fields
          // are fixed values.
          ChatSearchResultDto.toChatSearchResultDto(
            it,
            MultiUserChatDto(
              chatId,
              it.name,
              checkNotNull(multiUserChatAllowedActions[chatId]),
              null,
              0,
              false,
              false,
              multiUserChats[chatId]?.iconId,
              lastMessageReceivedAt = it.modifyDate.toInstant(),
              lastMessageModifiedAt = it.modifyDate.toInstant(),
              settings = ChatSettingsDto.toChatSettingsDto(ChatSettings(chatId, authContext.profileId)),
            ),
          )
        }

        else -> {
          // Returning null makes mapNotNull drop the hit after it is logged.
          LOG.warn("Unsupported Search Type {} returned. Will be ignored.", it.type)
          null
        }
      }
    }
  }

  fun searchMessages(
    query: String,
    chatId: ChatId?,
    sortType: ChatCoreSearchSortType,
    page: Int,
    pageSize: Int,
    authContext: AuthorizationContext,
  ): Page<MessageSearchResultDto> =
    chatCoreSearchService
      .searchMessages(
        query,
        chatId,
        authContext.profileId,
        PageOffset(page, pageSize),
        sortType,
      ).let {
        PageImpl(it.toChatCoreSearchResultDtos(authContext), it.pageable, it.totalElements)
      }

  private fun Iterable<ChatCoreSearchResult>.toChatCoreSearchResultDtos(
    authContext: AuthorizationContext,
  ): List<MessageSearchResultDto> {
    // Authors are keyed by profile id, and hits with a null authorId add nothing to the lookup
    // set.
    val authors =
      profileService.findByIds(
        this
          .mapNotNullTo(LinkedHashSet(), ChatCoreSearchResult::authorId),
      )
    val chats = chatService.findByIds(mapTo(LinkedHashSet(), ChatCoreSearchResult::chatId))

    // Resolves the partner of each one-on-one chat for the current profile, so the chat title can
    // be localized from that partner's view.
    val oneOnOneChatsPartnerByChatId =
      chats.values
        .filterIsInstanceTo<OneOnOneChat, _>(LinkedHashSet())
        .let {
          chatParticipantService.getDirectChatPartnersForProfile(
            it.mapTo(LinkedHashSet(), OneOnOneChat::id),
            authContext.profileId,
          )
        }

    return this
      .mapNotNull {
        // A hit is dropped when either its chat or its author was not loaded, including hits that
        // have no authorId.
        chats[it.chatId]
          ?.let { chat ->
            authors[it.authorId]?.let { author -> chat to author }
          }?.let { (chat, author) ->
            MessageSearchResultDto.toMessageSearchResultDto(
              it,
              when (chat) {
                is OneOnOneChat ->
                  chatLocalizationService.localizeOneOnOneChatTitleWithPrefix(
                    oneOnOneChatsPartnerByChatId[chat.id],
                    authContext,
                  )

                is MultiUserChat -> chat.title
              },
              ProfileDto.toProfileDto(author),
            )
          }
      }
  }
}
