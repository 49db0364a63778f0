/*
 * Handles chat message use cases for callers. Each public method first checks access through the
 * AuthorizationContext, hands persistence to ChatMessageService, and then builds ChatMessageDto
 * objects from the author profile, the localized text, an optional cited message and the
 * reactions. getChatMessage is the shared single-message read path: edit, react and deleteReaction
 * reload through it with includeCitation set to true. getMessages instead loads citations,
 * reactions and profiles in batches for a whole page. Editing is gated by a configuration toggle
 * that defaults to true.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ChatMessageReactionDto
import de.braretix.chat.application.model.ChatMessageReactionDto.Companion.toChatMessageReactionDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.application.model.SaveChatMessageDto.Companion.toUserMessage
import de.braretix.chat.application.model.SavePersonMentionDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Clock
import java.time.Instant
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Page
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

@Service
class ChatMessageApplicationService(
  private val chatMessageService: ChatMessageService,
  private val chatLocalizationService: ChatLocalizationService,
  private val profileService: ProfileService,
  private val clock: Clock,
  @Value("\${just.chat.toggles.editChatMessages:true}") private val editChatMessages: Boolean

) {
  /**
   * Checks write access, then stamps the mentions with the injected clock and persists the message
   * with its attachments. Only after that does it build the result DTO.
   */
  fun createChatMessage(
    chatId: ChatId,
    saveChatMessageDto: SaveChatMessageDto,
    attachments: List<MultipartFile>,
    savePersonMentionDtos: List<SavePersonMentionDto>,
    authContext: AuthorizationContext
  ): ChatMessageDto {

    authContext.checkWriteChat(chatId)
    val personMentions =
      savePersonMentionDtos.map { dto ->
        SavePersonMentionDto
          .toPersonMention(dto, clock)
      }
    val createdMessage =
      chatMessageService.create(saveChatMessageDto.toUserMessage(
        chatId,
        authContext.profileId,
        clock,
        personMentions
      )
        , attachments, true)

    // The cited message is resolved after the new message is stored, using getChatMessage's
    // default includeCitation of false, so the citation carries no nested citation of its own. A
    // cited id that does not exist in this chat makes getChatMessage throw NotFoundException.
    val citedMessage = saveChatMessageDto.citedMessageId?.let {
      this.getChatMessage(
        chatId,
        it,
        authContext)
    }
    return ChatMessageDto.toChatMessageDto(
      createdMessage,
      profileService.getById(createdMessage.author).toProfileDto(),
      chatLocalizationService.localizeMessage(createdMessage, authContext),
      citedMessage)
  }

  /**
   * The message is loaded first because its chat id is needed for the access check. The caller's
   * profile id is passed on to the service's delete.
   */
  fun deleteChatMessage(chatMessageId: ChatMessageId, authContext: AuthorizationContext) {
    val chatMessage = chatMessageService.getById(chatMessageId)
    authContext.checkReadChat(chatMessage.chatId)
    chatMessageService.delete(chatMessageId, authContext.profileId)
  }

  fun getMessages(
    chatId: ChatId,
    offsetTimestamp: Instant? = null,
    offsetMessageId: ChatMessageId? = null,
    limit: Int,
    loadDirection: LoadDirection = LoadDirection.OLDER,
    includeOffsetMessage: Boolean,
    authContext: AuthorizationContext
  ): Page<ChatMessageDto> {
    authContext.checkReadChat(chatId)

    val offsetMessage = offsetMessageId?.let { chatMessageService.getById(it) }
    // An offset message from a different chat is reported as not found, the same way a missing one
    // is.
    if (offsetMessage != null && offsetMessage.chatId != chatId) {
      throw NotFoundException("Message $offsetMessageId is not found in chat $chatId")
    }
    // The offset message's createdAt takes precedence over offsetTimestamp. If both are null, the
    // unbounded getMessages query below is used.
    val effectiveOffsetTimestamp = offsetMessage?.createdAt ?: offsetTimestamp

    val messagesInChat =
      if (effectiveOffsetTimestamp != null) {
        chatMessageService
          .getMessagesStartingAtTimestamp(
            chatId,
            limit,
            loadDirection,
            effectiveOffsetTimestamp,
            includeOffsetMessage = includeOffsetMessage
          )
      } else {
        chatMessageService.getMessages(chatId, limit, loadDirection)
      }

    // Only UserMessage instances carry a cited id. The ids are de-duplicated and fetched in one
    // findByIds call that returns a map keyed by id.
    val citations =
      messagesInChat.content
        .mapNotNull { (it as? UserMessage)?.citedMessageId }
        .toSet()
        .let { chatMessageService.findByIds(it) }
    val reactions = chatMessageService.getReactions(messagesInChat.content.map { it.id }.toSet())
    // Collects every profile needed for the page in one lookup: authors of the page messages and
    // of their citations, plus reaction authors. For example, messages by A and B, a citation by C
    // and a reaction by B give {A, B, C}.
    val profileDtos = findProfileDtos(
      (messagesInChat.content + citations.values).mapNotNull { it.author }.toSet() +
        reactions.values.flatMap { it.map { reaction -> reaction.authorId } }.toSet()
    )

    // Page.map keeps the paging metadata and converts only the content.
    return messagesInChat.map { chatMessage ->
      val citation = (chatMessage as? UserMessage)?.let { citations[it.citedMessageId] }
      val citationDto = citation?.let {
        ChatMessageDto.toChatMessageDto(
          it,
          profileDtos.getOrNotFound(it.author),
          chatLocalizationService.localizeMessage(it, authContext)
        )
      }
      // getOrNotFound throws if an author profile is missing. A message without reactions gets an
      // empty list.
      ChatMessageDto.toChatMessageDto(
        chatMessage,
        profileDtos.getOrNotFound(chatMessage.author),
        chatLocalizationService.localizeMessage(chatMessage, authContext),
        citationDto,
        reactions[chatMessage.id].orEmpty().toDtos(profileDtos)
      )
    }
  }

  /**
   * Returns Optional-based results: filter turns a message from another chat into the same
   * NotFoundException as a missing id. Recursion for the citation passes the default
   * includeCitation of false, so it goes at most one level deep.
   */
  fun getChatMessage(chatId: ChatId, chatMessageId: ChatMessageId, authContext: AuthorizationContext, includeCitation: Boolean = false): ChatMessageDto =
    authContext.checkReadChat(chatId)
      .let { chatMessageService.findById(chatMessageId) }
      .filter { it.chatId == chatId }
      .map { chatMessage ->
        val citedMessageDto = if (includeCitation) {
          (chatMessage as? UserMessage)?.citedMessageId?.let {
            this.getChatMessage(
              chatId,
              it,
              authContext)
          }
        } else {
          null
        }
        // The value is null when the message has no reactions. orEmpty below handles that case.
        val reactions = chatMessageService.getReactions(setOf(chatMessage.id))[chatMessage.id]
        // The profile set is the reaction authors plus the message author. This lets getOrNotFound
        // resolve both.
        val profileDtos = findProfileDtos(
          reactions.orEmpty()
            .map { reaction -> reaction.authorId }.toSet() + chatMessage.author
        )
        ChatMessageDto.toChatMessageDto(
          chatMessage,
          profileDtos.getOrNotFound(chatMessage.author),
          chatLocalizationService.localizeMessage(chatMessage, authContext),
          citedMessageDto,
          reactions.orEmpty().toDtos(profileDtos)
        )
      }
      .orElseThrow {
        NotFoundException("ChatMessage with id $chatMessageId does not exist for chat $chatId")
      }

  fun edit(chatMessageId: ChatMessageId, newMessageText: String, newPersonMentions: List<SavePersonMentionDto>, authContext: AuthorizationContext): ChatMessageDto {
    // The toggle is checked before any lookup, so a disabled feature fails without touching the
    // message.
    if (!editChatMessages) {
      throw NotAllowedException("Chat message edit feature is not enabled")
    }
    val messageToEdit = chatMessageService.getById(chatMessageId)
    authContext.checkReadChat(messageToEdit.chatId)

    val personMentions =
      newPersonMentions.map { dto ->
        SavePersonMentionDto
          .toPersonMention(dto, clock)
      }

    chatMessageService.edit(messageToEdit, newMessageText, personMentions, authContext.profileId)
    // Reloads the message with its citation, so the returned DTO reflects the stored edit.
    return getChatMessage(messageToEdit.chatId, chatMessageId, authContext, true)
  }

  fun react(chatId: ChatId, chatMessageId: ChatMessageId, reaction: String, authContext: AuthorizationContext): ChatMessageDto {
    // The emoji is checked before authorization and before any service call.
    if (!ALLOWED_REACTIONS.contains(reaction)) {
      throw NotAllowedException("Cannot react to messages with the given emoji")
    }
    authContext.checkReadChat(chatId)
    chatMessageService.react(chatMessageId, chatId, authContext.profileId, reaction)
    return getChatMessage(chatId, chatMessageId, authContext, true)
  }

  fun deleteReaction(chatId: ChatId, chatMessageId: ChatMessageId, authContext: AuthorizationContext): ChatMessageDto {
    authContext.checkReadChat(chatId)
    chatMessageService.deleteReaction(chatMessageId, chatId, authContext.profileId)
    return getChatMessage(chatId, chatMessageId, authContext, true)
  }

  /**
   * The returned map may lack ids that profileService does not find. Callers rely on getOrNotFound
   * to turn that into an exception.
   */
  private fun findProfileDtos(profileIds: Set<ProfileId>) =
    profileService.findByIds(profileIds).mapValues { it.value.toProfileDto() }

  private fun Map<ProfileId, ProfileDto>.getOrNotFound(profileId: ProfileId) : ProfileDto = this[profileId] ?: throw NotFoundException("User with id $profileId does not exist.")

  /**
   * Each reaction's author must be present in profileDtos, otherwise NotFoundException is thrown.
   */
  private fun List<ChatMessageReaction>.toDtos(profileDtos: Map<ProfileId, ProfileDto>) : List<ChatMessageReactionDto> =
    map { it.toChatMessageReactionDto(profileDtos.getOrNotFound(it.authorId)) }

  companion object {
    val ALLOWED_REACTIONS = setOf("👍", "🎉", "😂", "🤩", "😢", "😯", "❤\uFE0F", "🙏")
  }
}
