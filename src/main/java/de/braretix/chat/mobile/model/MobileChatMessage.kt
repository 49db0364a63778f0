/*
 * Converts a business chat message into the flat shape sent to mobile clients, which Jackson
 * writes with empty fields left out and timestamps as numbers. The one public extension takes
 * already localized text and fills every other field through private accessors that branch on the
 * message subtype. Only user messages supply attachments, mentions, a cited id and an edit time;
 * system and deleted messages yield null or empty values.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonInclude
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * NON_EMPTY also drops empty lists, so a message without mentions sends no userMentions key.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
data class MobileChatMessage(
  val id: ChatMessageId,
  val chatId: ChatId,
  val authorId: ProfileId,
  @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val createDate: Instant,
  val text: String?,
  val attachment: MobileAttachment?,
  val userMentions: List<MobileUserMention> = emptyList(),
  val citedMessageId: ChatMessageId? = null,
  val type: Type,
  @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val editDate: Instant? = null,
) {
  enum class Type {
    TEXT,
    ATTACHMENT,
    DELETED_MESSAGE,
    SYSTEM,
  }

  companion object {
    /**
     * The text field is always the localizedText argument; the message's own content is never read
     * here.
     */
    fun ChatMessage.toMobileChatMessage(localizedText: String?) =
      MobileChatMessage(
        id,
        chatId,
        author,
        createdAt,
        localizedText,
        attachment,
        mobileUserMentions,
        citedMessageId,
        getType(),
        getEditedAt(),
      )

    /**
     * A user message counts as ATTACHMENT when it has at least one attachment, and as TEXT
     * otherwise.
     */
    private fun ChatMessage.getType() =
      when {
        this is SystemMessage -> Type.SYSTEM
        this is UserMessage && attachments.isNotEmpty() -> Type.ATTACHMENT
        this is DeletedMessage -> Type.DELETED_MESSAGE
        else -> Type.TEXT
      }

    /**
     * Only the first attachment is mapped, so a message with three attachments shows one.
     */
    private val ChatMessage.attachment: MobileAttachment?
      get() =
        when (this) {
          is SystemMessage -> null
          is UserMessage -> attachments.firstOrNull()?.let(MobileAttachment::toMobileAttachment)
          is DeletedMessage -> null
        }

    private val ChatMessage.mobileUserMentions: List<MobileUserMention>
      get() =
        when (this) {
          is SystemMessage -> emptyList()
          is UserMessage -> personMentions.map(MobileUserMention::toMobileUserMention)
          is DeletedMessage -> emptyList()
        }

    private val ChatMessage.citedMessageId: ChatMessageId?
      get() =
        when (this) {
          is SystemMessage -> null
          is UserMessage -> this.citedMessageId
          is DeletedMessage -> null
        }

    private fun ChatMessage.getEditedAt(): Instant? =
      when (this) {
        is SystemMessage -> null
        is UserMessage -> editedAt
        is DeletedMessage -> null
      }
  }
}
