/*
 * A user-written message with optional text, attachments, mentions and a cited message. The
 * companion derives other forms from it: an edited copy, a DeletedMessage, text with mention
 * markers resolved, and a short teaser that falls back to attachment names when there is no text.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class UserMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    val message: String?,
    val attachments: List<ChatMessageAttachment> = emptyList(),
    val personMentions: List<PersonMention> = emptyList(),
    val citedMessageId: ChatMessageId? = null,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val editedAt: Instant? = null,
) : ChatMessage() {
    companion object {
        /**
         * Matches the markdown tokens **, __, ~~ and a single backtick, which teasers strip unless
         * withMarkdown is set. A lone * or _ is left alone.
         */
        private val MARKDOWN = Regex("""\*\*|__|~~|`""")

        /**
         * The edit time goes into both updatedAt and editedAt. Attachments and the cited message
         * stay unchanged.
         */
        fun withEditedMessage(
            message: UserMessage,
            newMessageText: String,
            newPersonMentions: List<PersonMention>,
            editedAt: Instant,
        ) = message.copy(
            message = newMessageText,
            personMentions = newPersonMentions,
            updatedAt = editedAt,
            editedAt = editedAt,
        )

        /**
         * The deletion time comes from Instant.now(), not from an injected clock.
         */
        fun toDeletedMessage(message: UserMessage) =
            DeletedMessage(message.id, message.chatId, message.author, message.createdAt, Instant.now())

        fun getMessageWithTranslatedMentions(message: UserMessage): String? =
            message.message?.let { text ->
                message.personMentions.fold(text) { translated, mention ->
                    translated.replace(mention.marker, "@${mention.name}")
                }
            }

        fun teaserMessage(message: UserMessage, addMimeTypePrefixToFileNames: Boolean): String =
            message.teaserMessage(addMimeTypePrefixToFileNames = addMimeTypePrefixToFileNames)

        fun UserMessage.teaserMessage(
            addMimeTypePrefixToFileNames: Boolean = false,
            withMarkdown: Boolean = false,
        ): String {
            val text = getMessageWithTranslatedMentions(this)
            // Text wins whenever it is non-empty after mentions are translated. Otherwise the
            // attachment names are joined with ", ", which gives an empty string when there are no
            // attachments.
            if (!text.isNullOrEmpty()) {
                return if (withMarkdown) text else text.replace(MARKDOWN, "")
            }
            return attachments.joinToString { attachment ->
                if (addMimeTypePrefixToFileNames) "${attachment.mimeType}: ${attachment.fileName}" else attachment.fileName
            }
        }
    }
}
