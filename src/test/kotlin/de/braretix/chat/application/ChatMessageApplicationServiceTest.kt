/*
 * Tests posting, paging, reading, editing, reacting to and deleting chat messages through
 * ChatMessageApplicationService. chat() makes a fresh multi-user chat with profile 1 as MANAGER
 * and profile 2 as WRITER. post() sends as profile 1 by default, wraps an optional file in a list
 * and turns mention ids into SavePersonMentionDto with a fixed display name. Two checks step below
 * the application layer. ChatMessageService.create plants a message with a past creation time. A
 * second ChatMessageApplicationService is built by hand with a different last constructor
 * argument.
 */
package de.braretix.chat.application

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.application.model.SavePersonMentionDto
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.exception.CrossChatCitationException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import java.time.Clock
import java.time.Instant
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockMultipartFile

class ChatMessageApplicationServiceTest : ChatTestSupport() {
    @Autowired
    lateinit var chats: ChatApplicationService

    @Autowired
    lateinit var messages: ChatMessageApplicationService

    @Autowired
    lateinit var chatMessageService: ChatMessageService

    @Autowired
    lateinit var localization: ChatLocalizationService

    @Autowired
    lateinit var profiles: ProfileService

    /**
     * Returns the generated id after the chat has been created with it.
     */
    private fun chat(): ChatId = ChatId.generate().also {
        val participants = mapOf<ParticipantId, PermissionType>(ProfileId(1) to PermissionType.MANAGER, ProfileId(2) to PermissionType.WRITER)
        chats.createChat(it, CreateChatDto(ChatType.MULTI_USER_CHAT, "Messages", participants), null, authContext(1))
    }

    /**
     * listOfNotNull yields an empty file list when no file is given. Every mention id gets the
     * same display name, which no assertion checks.
     */
    private fun post(chatId: ChatId, text: String?, citing: ChatMessageId? = null, mentions: List<Long> = emptyList(),
                     file: MockMultipartFile? = null, profile: Long = 1): ChatMessageDto =
        messages.createChatMessage(chatId, SaveChatMessageDto(text, citing), listOfNotNull(file),
            mentions.map { SavePersonMentionDto(ProfileId(it), "Ben Brandt") }, authContext(profile))

    private fun file(name: String, type: String) = MockMultipartFile("files", name, type, byteArrayOf(1, 2, 3))

    @Test
    fun `posting messages with mentions, a citation and an attachment, and the refused messages`() {
        val chatId = chat()
        val first = post(chatId, "Hello")
        // The text carries a mention token for profile 2 and cites the first message.
        val mention = post(chatId, "Look @[PROFILE,2]", citing = first.id, mentions = listOf(2))
        assertThat(mention.citedMessage?.id).isEqualTo(first.id)
        assertThat(mention.author.fullName).isEqualTo("Anna Albers")
        // Profile 2 sees the chat flagged as mentioning it.
        assertThat(chats.getChat(chatId, authContext(2)).amIMentioned).isTrue()
        // A null text with one attachment is accepted, while an empty string is rejected below.
        val attachment = post(chatId, null, file = file("photo.png", "image/png")).attachments.single()
        assertThat(attachment.fileName).isEqualTo("photo.png")
        assertThat(attachment.mimeType).isEqualTo("image/png")

        assertThrows<ValidationException> { post(chatId, "") }
        // The same profile mentioned twice fails validation.
        assertThrows<ValidationException> { post(chatId, "Hi @[PROFILE,2]", mentions = listOf(2, 2)) }
        // Citing a message from another, freshly created chat raises CrossChatCitationException.
        assertThrows<CrossChatCitationException> { post(chat(), "Quote", citing = first.id) }
        // 10,001 characters is refused with the error code TEXT_MESSAGE_TOO_LARGE.
        assertThat(assertThrows<ValidationException> { post(chatId, "x".repeat(10_001)) }.errorCode)
            .isEqualTo("TEXT_MESSAGE_TOO_LARGE")
        assertThrows<NotAllowedException> { post(chatId, "Intruder", profile = 4) }
        assertThrows<NotFoundException> { post(ChatId.generate(), "Nowhere") }
    }

    @Test
    fun `reading message pages around an offset, one message with citation and reactions, and attachments by filter`() {
        val chatId = chat()
        // Three plain messages; m4 below cites m1 so the citation can be read back later.
        val (m1, m2, m3) = listOf("one", "two", "three").map { post(chatId, it, citing = null) }
        val m4 = post(chatId, "four", citing = m1.id)
        messages.react(chatId, m4.id, "👍", authContext(2))
        // Reads a page of at most 2 message texts as profile 2, positioned either at a message id
        // or at an instant, with the direction and inclusion of the offset message.
        fun page(direction: LoadDirection, include: Boolean, offset: ChatMessageId? = null, at: Instant? = null) =
            messages.getMessages(chatId, at, offset, 2, direction, include, authContext(2)).content.map { it.message }

        // OLDER with the offset included starts at "three" and goes back. Excluding the offset
        // shifts the page one message older to "two", "one".
        assertThat(page(LoadDirection.OLDER, true, offset = m3.id)).containsExactly("three", "two")
        assertThat(page(LoadDirection.OLDER, false, offset = m3.id)).containsExactly("two", "one")
        // NEWER from m2's creation time lists ascending: "two", "three" when the offset is
        // included, and "three", "four" when it is not.
        assertThat(page(LoadDirection.NEWER, true, at = m2.createdAt)).containsExactly("two", "three")
        assertThat(page(LoadDirection.NEWER, false, at = m2.createdAt)).containsExactly("three", "four")
        // With no offset, OLDER gives the two newest messages.
        assertThat(page(LoadDirection.OLDER, false)).containsExactly("four", "three")
        // An offset id that belongs to another chat gives NotFoundException.
        assertThrows<NotFoundException> { page(LoadDirection.OLDER, true, offset = post(chat(), "elsewhere").id) }

        // includeCitation loads the cited message, so its text "one" is available.
        val read = messages.getChatMessage(chatId, m4.id, authContext(1), includeCitation = true)
        assertThat(read.citedMessage?.message).isEqualTo("one")
        assertThat(read.reactions.map { it.reaction to it.author.id }).containsExactly("👍" to ProfileId(2))

        listOf(file("a.png", "image/png"), file("b.mp4", "video/mp4"), file("c.pdf", "application/pdf"))
            .forEach { post(chatId, null, file = it) }
        // Maps each AttachmentFilter entry to the set of file names it returns, so order within a
        // page does not matter.
        val byFilter = AttachmentFilter.entries.associateWith { filter ->
            chats.getAttachmentsForChat(chatId, 0, 10, filter, authContext(2)).content.map { it.fileName }.toSet()
        }
        // MEDIA is the union of IMAGES and VIDEOS. DOCUMENTS holds only the PDF, and ALL holds all
        // three files.
        assertThat(byFilter).isEqualTo(mapOf(
            AttachmentFilter.IMAGES to setOf("a.png"), AttachmentFilter.VIDEOS to setOf("b.mp4"),
            AttachmentFilter.MEDIA to setOf("a.png", "b.mp4"), AttachmentFilter.DOCUMENTS to setOf("c.pdf"),
            AttachmentFilter.ALL to setOf("a.png", "b.mp4", "c.pdf")))
        // Profile 4 is not a participant, so even a single message is refused.
        assertThrows<NotAllowedException> { messages.getChatMessage(chatId, m1.id, authContext(4)) }
    }

    @Test
    fun `editing and deleting own messages only, editing within five minutes, reacting with allowed emojis`() {
        val chatId = chat()
        val message = post(chatId, "Draft")
        // The author edits within the time window; the result carries the new text and an edit
        // timestamp.
        val edited = messages.edit(message.id, "Final @[PROFILE,2]", listOf(SavePersonMentionDto(ProfileId(2), "Ben")), authContext(1))
        assertThat(edited.message).isEqualTo("Final @[PROFILE,2]")
        assertThat(edited.editedAt).isNotNull()
        // Another participant may not edit someone else's message.
        assertThrows<NotAllowedException> { messages.edit(message.id, "Hijacked", emptyList(), authContext(2)) }
        // Differs from the injected service only in passing false as the last argument. The test
        // expects its edit by the author to be refused.
        val editingSwitchedOff = ChatMessageApplicationService(chatMessageService, localization, profiles, Clock.systemUTC(), false)
        assertThrows<NotAllowedException> { editingSwitchedOff.edit(message.id, "Off", emptyList(), authContext(1)) }
        // Six minutes back, past the five-minute window named in the test title.
        val old = Instant.now().minusSeconds(6 * 60)
        // Created through ChatMessageService because only there can createdAt be set to a past
        // instant.
        val oldMessage = chatMessageService.create(UserMessage(ChatMessageId.generate(), chatId, "Old", author = ProfileId(1),
            createdAt = old, updatedAt = old))
        assertThat(assertThrows<ValidationException> { messages.edit(oldMessage.id, "Late", emptyList(), authContext(1)) }.errorCode)
            .isEqualTo("EDIT_MESSAGE_TIMEFRAME_ELAPSED")

        // react returns the updated message, so its reactions can be checked directly.
        assertThat(messages.react(chatId, message.id, "🎉", authContext(2)).reactions.map { it.reaction }).containsExactly("🎉")
        assertThat(messages.deleteReaction(chatId, message.id, authContext(2)).reactions).isEmpty()
        // This emoji is refused with NotAllowedException, unlike the two accepted ones.
        assertThrows<NotAllowedException> { messages.react(chatId, message.id, "🤮", authContext(2)) }

        // A non-author deleting a message gets ValidationException, not NotAllowedException.
        assertThrows<ValidationException> { messages.deleteChatMessage(message.id, authContext(2)) }
        messages.deleteChatMessage(message.id, authContext(1))
        // A deleted message can still be read; it comes back typed DELETED_MESSAGE with
        // placeholder text.
        val deleted = messages.getChatMessage(chatId, message.id, authContext(2))
        assertThat(deleted.type).isEqualTo(ChatMessageDto.Type.DELETED_MESSAGE)
        assertThat(deleted.message).isEqualTo("This message was deleted.")
    }
}
