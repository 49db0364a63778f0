/*
 * Serves as the application layer for chats. Each method that works on a given chat id first
 * checks the caller's right through the AuthorizationContext, then hands the work to a business
 * service, then turns the result into DTOs. Any method that returns a chat goes through toChatDto,
 * which wraps the chat in a one-element list for the batch converter toChatDtos. That converter
 * loads chat partners, allowed actions, last messages, read data and settings once for all chats,
 * keyed by chat id, and then builds each DTO from those maps. getRecentChats,
 * getUnreadMessageCount and getAppPermissions check nothing per chat and are scoped only by the
 * caller's profile and tenant.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.AppPermissionsDto
import de.braretix.chat.application.model.ChatDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto.Companion.toChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ChatMessageDto.Companion.toChatMessageDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.CreateChatDto.Companion.toChat
import de.braretix.chat.application.model.MultiUserChatDto.Companion.toMultiUserChatDto
import de.braretix.chat.application.model.OneOnOneChatDto.Companion.toOneOnOneChatDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ChatSettingsService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.PageOffset
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId

import java.time.Clock
import java.time.Instant

import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

/**
 * editChatMessages comes from a configuration property and is true when the property is absent. It
 * is only reported to clients through getAppPermissions and does not guard any call here.
 */
@Service
class ChatApplicationService(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val profileService: ProfileService,
    private val chatReadDateService: ChatReadDateService,
    private val chatSettingsService: ChatSettingsService,
    private val chatLocalizationService: ChatLocalizationService,
    private val authorizationService: AuthorizationService,
    private val clock: Clock,
    @Value("\${just.chat.toggles.editChatMessages:true}")
    private val editChatMessages: Boolean,
) {

  /**
   * Returns null rather than throwing when the chat is created but the caller cannot read it
   * afterwards. The icon is passed on only for a MultiUserChat.
   */
  @Throws(ValidationException::class, NotAllowedException::class)
  fun createChat(
      chatId: ChatId,
      createChatDto: CreateChatDto,
      icon: MultipartFile? = null,
      authContext: AuthorizationContext
  ): ChatDto? {
    when (createChatDto.type) {
      ChatType.ONE_ON_ONE -> authContext.checkCreateOneOnOneChat()
      ChatType.MULTI_USER_CHAT -> authContext.checkCreateGroupChat()
    }
    val chat =
        createChatDto.toChat(chatId = chatId, tenantId = authContext.tenantId, clock = clock)
    val createdChat =
        when {
          // An icon sent with a one-on-one chat falls through to the else branch and is dropped
          // without any error.
          chat is MultiUserChat && icon != null ->
              chatService.createChatWithIcon(
                  chat = chat,
                  participants = createChatDto.participants,
                  editor = authContext.profileId,
                  icon = icon,
              )
          else ->
              chatService.createChat(
                  chat = chat,
                  participants = createChatDto.participants,
                  editor = authContext.profileId,
              )
        }
    // A chat id missing from the mayReadChats result counts as unreadable, because getOrDefault
    // returns false for it.
    return if (authContext.mayReadChats(setOf(chatId)).getOrDefault(chatId, false)) {
      createdChat.toChatDto(authContext)
    } else {
      null
    }
  }

  /**
   * Reuses an existing one-on-one chat between the caller and the partner when one is found, so
   * repeated calls do not create duplicates. Reusing needs read permission, while creating a new
   * chat needs create permission.
   */
  @Throws(ValidationException::class, NotAllowedException::class)
  fun getOrCreateOneOnOneChat(
      chatPartnerId: ProfileId,
      authContext: AuthorizationContext
  ): ChatDto {
    val chatId =
        chatParticipantService.getOneOnOneChatIdByChatPartnerId(
            chatPartnerId = chatPartnerId,
            userId = authContext.profileId,
        )
    if (chatId != null) {
      authContext.checkReadChat(chatId)
      return chatService.getById(chatId = chatId).toChatDto(authContext)
    }
    authContext.checkCreateOneOnOneChat()
    // One instant is used for all four timestamps, so a new chat starts with createdAt, sortDate,
    // syncDate and updatedAt all equal.
    val now = clock.instant()
    val chat =
        OneOnOneChat(
            id = ChatId.generate(),
            tenantId = authContext.tenantId,
            lastMessageId = null,
            createdAt = now,
            sortDate = now,
            syncDate = now,
            updatedAt = now,
        )
    return chatService
        .createChat(
            chat = chat,
            participants =
                mapOf(
                    chatPartnerId to PermissionType.MANAGER,
                    authContext.profileId to PermissionType.MANAGER,
                ),
            editor = authContext.profileId,
        )
        .toChatDto(authContext)
  }

  /**
   * Requires manage permission on the chat. The editor passed to the service is always the
   * caller's profile.
   */
  @Throws(ValidationException::class, NotAllowedException::class)
  fun updateUserGroupChatTitle(
      chatId: ChatId,
      title: String,
      authContext: AuthorizationContext
  ): ChatDto {
    authContext.checkManageChat(chatId)
    return chatService
        .updateUserGroupChatTitle(chatId = chatId, title = title, editor = authContext.profileId)
        .toChatDto(authContext)
  }

  fun getChat(chatId: ChatId, authContext: AuthorizationContext): ChatDto {
    authContext.checkReadChat(chatId)
    return chatService.getById(chatId = chatId).toChatDto(authContext)
  }

  /**
   * Applies no per-chat read check. Which chats are returned rests on the service filtering by the
   * caller's profile and tenant.
   */
  fun getRecentChats(page: Int, pageSize: Int, authContext: AuthorizationContext): Page<ChatDto> {
    val chatPage =
        chatService.getRecentChats(
            profileId = authContext.profileId,
            tenantId = authContext.tenantId,
            pageOffset = PageOffset(page = page, size = pageSize),
        )
    // Rebuilds the page around the converted content and keeps the original pageable and total
    // count. Converting the whole page in one toChatDtos call keeps the lookups batched.
    return PageImpl(chatPage.content.toChatDtos(authContext), chatPage.pageable, chatPage.totalElements)
  }

  /**
   * Counts unread messages across every chat id the service finds for the caller in the tenant,
   * not just one page of chats.
   */
  fun getUnreadMessageCount(authContext: AuthorizationContext): Int {
    val chats =
        chatService.findIdsOfProfile(profileId = authContext.profileId, authContext.tenantId)
    return chatReadDateService.getUnreadMessageCount(
        chatIds = chats,
        profile = authContext.profileId,
    )
  }

  /**
   * maxFileSizeMB is a fixed 300 here. mayEditMessage only mirrors the configuration toggle and
   * not any per-chat permission.
   */
  fun getAppPermissions(authContext: AuthorizationContext): AppPermissionsDto {
    return AppPermissionsDto(
        mayProfileCreateOneOnOneChat =
            authorizationService.mayProfileCreateOneOnOneChat(
                tenantId = authContext.tenantId,
                chatPartnerId = authContext.profileId,
            ),
        mayProfileCreateMultiUserChat =
            authorizationService.mayProfileCreateMultiUserChat(
                tenantId = authContext.tenantId,
                profileId = authContext.profileId,
            ),
        mayEditMessage = editChatMessages,
        maxFileSizeMB = 300,
    )
  }

  fun deleteChat(chatId: ChatId, authContext: AuthorizationContext) {
    authContext.checkManageChat(chatId)
    return chatService.delete(chatId = chatId, editor = authContext.profileId)
  }

  /**
   * Returns the readDate taken from the result of markAsRead, not the readDate argument.
   */
  fun markChatAsRead(chatId: ChatId, authContext: AuthorizationContext, readDate: Instant): Instant {
    authContext.checkReadChat(chatId)
    return chatReadDateService
        .markAsRead(chatId = chatId, profileId = authContext.profileId, readDate = readDate)
        .readDate
  }

  fun markChatAsUnread(chatId: ChatId, authContext: AuthorizationContext) {
    authContext.checkReadChat(chatId)
    return chatReadDateService.markAsUnread(chatId = chatId, profileId = authContext.profileId)
  }

  fun getReadDate(chatId: ChatId, authContext: AuthorizationContext): Instant? {
    authContext.checkReadChat(chatId)
    return chatReadDateService.getReadDate(profileId = authContext.profileId, chatId = chatId)
  }

  /**
   * Read permission is enough to mute a chat, because the setting is stored per profile and chat.
   */
  fun muteChat(muted: Boolean, chatId: ChatId, authContext: AuthorizationContext) {
    authContext.checkReadChat(chatId)
    chatSettingsService.muteChat(
        chatId = chatId,
        profileId = authContext.profileId,
        isMuted = muted,
    )
  }

  /**
   * Uses a general restore permission instead of a check on the given chat id.
   */
  fun restoreChat(chatId: ChatId, authContext: AuthorizationContext) {
    authContext.checkRestoreChats()
    return chatService.restoreChat(chatId, editor = authContext.profileId)
  }

  fun getAttachmentsForChat(
      chatId: ChatId,
      page: Int,
      pageSize: Int,
      attachmentFilter: AttachmentFilter,
      authContext: AuthorizationContext
  ): Page<ChatMessageAttachmentDto> {
    authContext.checkReadChat(chatId)
    val attachments =
        chatService.findAttachmentsForChat(
            chatId,
            PageOffset(page, pageSize),
            attachmentFilter,
        )
    // Loads all author profiles for the page in one call. An author without a profile gets a null
    // ProfileDto, unlike loadLastMessages, which fails in that case.
    val profiles = profileService.findByIds(attachments.map { it.authorId }.toSet())
    return attachments.map { attachment ->
      attachment.toChatMessageAttachmentDto(profiles[attachment.authorId]?.toProfileDto())
    }
  }

  /**
   * first() cannot fail here, because toChatDtos maps every input chat to exactly one DTO.
   */
  private fun Chat.toChatDto(authContext: AuthorizationContext): ChatDto {
    return listOf(this).toChatDtos(authContext).first()
  }

  /**
   * Each data source is queried once for the whole collection, so the number of service calls does
   * not grow with the number of chats. Every per-chat value is then read from a map keyed by chat
   * id.
   */
  private fun Iterable<Chat>.toChatDtos(authContext: AuthorizationContext): List<ChatDto> {
    // OneOnOneChat
    val oneOnOneChatIds =
        filterIsInstance<OneOnOneChat>().mapTo(mutableSetOf(), OneOnOneChat::id)
    val oneOnOneChatPartnerByChatId =
        chatParticipantService.getDirectChatPartnersForProfile(
            chatIds = oneOnOneChatIds,
            currentProfileId = authContext.profileId,
        )

    // MultiUserChat
    val multiUserChatIds =
        filterIsInstance<MultiUserChat>().mapTo(mutableSetOf(), MultiUserChat::id)
    // The WRITER and MANAGER results are computed only for multi-user chat ids and passed on as
    // chatsWithoutWriter and chatsWithoutManager.
    val chatIdsWithoutWriter =
        authorizationService.filterChatIdsWithoutPermission(
            multiUserChatIds,
            PermissionType.WRITER,
        )
    val chatIdsWithoutManager =
        authorizationService.filterChatIdsWithoutPermission(
            multiUserChatIds,
            PermissionType.MANAGER,
        )
    // This map must contain an entry for every multi-user chat id. The getValue call further down
    // throws NoSuchElementException for any id that is missing.
    val multiUserChatAllowedActionsByChatId =
        authContext.toMultiUserChatsAllowedActions(
            multiUserChatIds,
            chatsWithoutWriter = chatIdsWithoutWriter,
            chatsWithoutManager = chatIdsWithoutManager,
        )

    val lastMessages = loadLastMessages(chats = this, authContext = authContext)

    val chatReadData =
        chatReadDateService.getReadData(
            profile = authContext.profileId,
            chatIds = mapNotNullTo(mutableSetOf(), Chat::id),
        )

    val chatSettings =
        chatSettingsService.getSettings(
            profileId = authContext.profileId,
            chatIds = mapNotNullTo(mutableSetOf(), Chat::id),
        )

    return map { chat ->
      val lastMessage = chat.lastMessageId?.let { lastMessages[it] }
      // With no read data for a chat, the DTO shows 0 unread, not marked as unread, not mentioned,
      // and a null readDate.
      val messageUnreadCount = chatReadData[chat.id]?.unreadCount ?: 0
      val markedAsUnread = chatReadData[chat.id]?.markedAsUnread ?: false
      val amIMentioned = chatReadData[chat.id]?.amIMentioned ?: false
      val readDate = chatReadData[chat.id]?.readDate
      // When no settings are stored, a fresh ChatSettings for this chat and profile is used, so
      // the DTO never carries null settings.
      val chatSettings =
          chatSettings[chat.id]
              ?: ChatSettings(
                  chatId = chat.id,
                  profileId = authContext.profileId,
              )
      // This when is used as an expression and has no else branch. It compiles only because these
      // two branches cover every subtype of Chat, so adding a new Chat subtype requires a new
      // branch here.
      when (chat) {
        is OneOnOneChat -> {
          // The partner can be null when the lookup has no entry for the chat. Both the localized
          // title and chatPartner then receive null.
          val chatPartner = oneOnOneChatPartnerByChatId[chat.id]
          chat.toOneOnOneChatDto(
              title =
                  chatLocalizationService.localizeOneOnOneChatTitleWithPrefix(
                      chatPartner,
                      authContext,
                  ),
              chatPartner = chatPartner?.toProfileDto(),
              lastMessage = lastMessage,
              messageUnreadCount = messageUnreadCount,
              markedAsUnread = markedAsUnread,
              amIMentioned = amIMentioned,
              chatSettings = chatSettings,
              readDate = readDate,
          )
        }
        is MultiUserChat -> {
          chat.toMultiUserChatDto(
              allowedActions = multiUserChatAllowedActionsByChatId.getValue(chat.id),
              lastMessage = lastMessage,
              messageUnreadCount = messageUnreadCount,
              markedAsUnread = markedAsUnread,
              amIMentioned = amIMentioned,
              chatSettings = chatSettings,
              readDate = readDate,
          )
        }
      }
    }
  }

  /**
   * The result is keyed by message id, not chat id. A chat whose lastMessageId is null or not
   * found gets a null lastMessage in toChatDtos.
   */
  private fun loadLastMessages(
      chats: Iterable<Chat>,
      authContext: AuthorizationContext
  ): Map<ChatMessageId, ChatMessageDto> {
    // Chats without a last message are skipped, so if no chat has one, both lookups run with empty
    // sets.
    val lastMessageIds = chats.mapNotNullTo(mutableSetOf(), Chat::lastMessageId)
    val lastMessages = chatMessageService.findByIds(lastMessageIds)
    val lastMessageAuthors =
        profileService.findByIds(lastMessages.values.mapTo(mutableSetOf(), ChatMessage::author))
    return lastMessages.mapValues { (_, message) ->
      message.toChatMessageDto(
          author = checkNotNull(lastMessageAuthors[message.author]).toProfileDto(),
          localizedMessage = chatLocalizationService.localizeMessage(message, authContext),
      )
    }
  }

  /**
   * Requires manage permission. Returns the chat rebuilt through toChatDto, so the DTO reflects
   * the updated icon.
   */
  fun updateChatIcon(
      chatId: ChatId,
      icon: MultipartFile,
      authContext: AuthorizationContext,
  ): ChatDto {
    authContext.checkManageChat(chatId)
    return chatService
        .updateChatIcon(chatId = chatId, icon = icon, editor = authContext.profileId)
        .toChatDto(authContext)
  }

  /**
   * Requires manage permission, like updateChatIcon, and returns the updated chat converted
   * through toChatDto.
   */
  fun deleteChatIcon(
      chatId: ChatId,
      authContext: AuthorizationContext
  ): ChatDto {
    authContext.checkManageChat(chatId)
    return chatService
        .deleteChatIcon(chatId = chatId, editor = authContext.profileId)
        .toChatDto(authContext)
  }
}
