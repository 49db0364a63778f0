/*
 * Exercises the chat-level application service against the Spring context from ChatTestSupport,
 * using the message and participant services to post messages and read system-message texts. Every
 * chat is created as profile 1 unless a test says otherwise, and each test makes fresh chats with
 * ChatId.generate(). Shared profiles still see chats from other tests, so the unread total is
 * compared inside eventually. Profiles are addressed by number through authContext. Profile 4 is
 * the one the tests expect to be refused both creation and access.
 */
package de.braretix.chat.application

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.model.AppPermissionsDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.MultiUserChatDto
import de.braretix.chat.application.model.OneOnOneChatDto
import de.braretix.chat.application.model.ProfileParticipantDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.PermissionType.MANAGER
import de.braretix.chat.model.PermissionType.WRITER
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockMultipartFile

class ChatApplicationServiceTest : ChatTestSupport() {
    @Autowired lateinit var chats: ChatApplicationService
    @Autowired lateinit var messages: ChatMessageApplicationService
    @Autowired lateinit var participants: ChatParticipantApplicationService
    /**
     * The business-layer service, called here with no AuthorizationContext to look up direct chat
     * partners.
     */
    @Autowired lateinit var chatParticipantService: ChatParticipantService

    /**
     * A getter, so every use builds a new three-byte PNG upload instead of sharing one
     * MockMultipartFile between calls.
     */
    private val icon get() = MockMultipartFile("icon", "icon.png", "image/png", byteArrayOf(1, 2, 3))

    /**
     * Builds a MULTI_USER_CHAT from the pairs via toMap, so a repeated participant id keeps only
     * its last permission. The icon is passed only when withIcon is set. The cast to
     * MultiUserChatDto fails with ClassCastException if another DTO type comes back.
     */
    private fun group(
        ctx: AuthorizationContext,
        vararg members: Pair<ParticipantId, PermissionType>,
        title: String = "Group",
        withIcon: Boolean = false,
    ) = chats.createChat(
        ChatId.generate(), CreateChatDto(ChatType.MULTI_USER_CHAT, title, members.toMap()), if (withIcon) icon else null, ctx,
    ) as MultiUserChatDto

    /**
     * Returns the texts of the first page of up to 20 messages as ctx sees them, without an offset
     * message. The system messages come out in the wording and locale of ctx, as the title-change
     * test shows.
     */
    private fun texts(chatId: ChatId, ctx: AuthorizationContext) =
        messages.getMessages(chatId, limit = 20, includeOffsetMessage = false, authContext = ctx).content.map { it.message }

    @Test
    fun `create group chats with and without icon, one-on-one chats and get-or-create - profile 4 is refused`() {
        val anna = authContext(1)
        val plain = group(anna, ProfileId(1) to MANAGER, ProfileId(2) to WRITER, title = "Plain")
        assertThat(plain.title).isEqualTo("Plain")
        assertThat(plain.iconId).isNull()
        assertThat(plain.allowedActions.mayEditTitle).isTrue()
        assertThat(group(anna, ProfileId(1) to MANAGER, withIcon = true).iconId).isNotNull()

        // Both partners of a one-on-one chat are passed as MANAGER. Seen by profile 1, the partner
        // is profile 3 and the title carries the partner's name.
        val direct = chats.createChat(
            ChatId.generate(), CreateChatDto(ChatType.ONE_ON_ONE, participants = mapOf(ProfileId(1) to MANAGER, ProfileId(3) to MANAGER)), null, anna,
        ) as OneOnOneChatDto
        assertThat(direct.chatPartner?.id).isEqualTo(ProfileId(3))
        assertThat(direct.title).contains("Clara Conrad")

        val ben = authContext(2)
        // getOrCreateOneOnOneChat may find a chat left by earlier tests. Deleting it first forces
        // the following call onto the create path.
        chats.deleteChat(chats.getOrCreateOneOnOneChat(ProfileId(5), ben).id, ben) // so that the next call creates it
        val created = chats.getOrCreateOneOnOneChat(ProfileId(5), ben) as OneOnOneChatDto
        assertThat(created.chatPartner?.id).isEqualTo(ProfileId(5))
        // A second call returns the same id, so get-or-create makes no duplicate one-on-one chat.
        assertThat(chats.getOrCreateOneOnOneChat(ProfileId(5), ben).id).isEqualTo(created.id)

        val david = authContext(4)
        // Profile 4 is refused both a group chat and a one-on-one chat, even when it names itself
        // as MANAGER.
        assertThatThrownBy { group(david, ProfileId(4) to MANAGER) }.isInstanceOf(NotAllowedException::class.java)
        assertThatThrownBy {
            chats.createChat(ChatId.generate(), CreateChatDto(ChatType.ONE_ON_ONE, participants = mapOf(ProfileId(4) to MANAGER, ProfileId(1) to MANAGER)), null, david)
        }.isInstanceOf(NotAllowedException::class.java)
    }

    @Test
    fun `read a chat, the recent chats newest first with group membership but no empty one-on-one chat, the unread count and the app permissions`() {
        val anna = authContext(1)
        // Profile 3 is not listed directly; it reaches this chat only through the TEAM_ALPHA user
        // group with WRITER.
        val viaGroup = group(anna, ProfileId(1) to MANAGER, UserGroupId(UUID.fromString(TEAM_ALPHA)) to WRITER, ProfileId(4) to WRITER)
        val direct = group(anna, ProfileId(1) to MANAGER, ProfileId(3) to WRITER)
        val clara = authContext(3)
        // A one-on-one chat between profiles 1 and 3 that never gets a message. The block returns
        // the generated id.
        val empty = ChatId.generate().also {
            chats.createChat(it, CreateChatDto(ChatType.ONE_ON_ONE, participants = mapOf(ProfileId(1) to MANAGER, ProfileId(3) to MANAGER)), null, anna)
        }
        assertThat(chats.getChat(viaGroup.id, clara).title).isEqualTo("Group")
        assertThat(chats.getChat(empty, clara).id).isEqualTo(empty) // listed only once it has a message
        // The second id was never saved as a chat, so only the existing empty chat appears as a
        // key.
        assertThat(chatParticipantService.getDirectChatPartnersForProfile(setOf(empty, ChatId.generate()), ProfileId(3)).keys)
            .containsExactly(empty) // a chat without participants has no partner
        val recent = chats.getRecentChats(0, 100, clara).content
        // The later-created chat comes first, matching the newest-first order checked on the next
        // line.
        assertThat(recent.map { it.id }).containsSubsequence(direct.id, viaGroup.id).doesNotContain(empty)
        assertThat(recent.map { it.lastMessageReceivedAt }).isSortedAccordingTo(reverseOrder())

        val david = authContext(4)
        messages.createChatMessage(viaGroup.id, SaveChatMessageDto("one"), emptyList(), emptyList(), anna)
        messages.createChatMessage(viaGroup.id, SaveChatMessageDto("two"), emptyList(), emptyList(), anna)
        // Two posted messages plus the system message written when the chat was created, none of
        // them read by profile 4.
        assertThat(chats.getChat(viaGroup.id, david).messageUnreadCount).isEqualTo(3) // the creation message too
        eventually { // other tests write into David's chats concurrently
            // The total unread count must equal the sum over all recent chats. A page size of 1000
            // is meant to cover every chat of profile 4.
            assertThat(chats.getUnreadMessageCount(david).toLong()).isEqualTo(chats.getRecentChats(0, 1000, david).content.sumOf { it.messageUnreadCount })
        }

        // AppPermissionsDto is compared positionally: profile 2 gets all three flags, profile 4
        // only the third, and both carry 300 as the last value.
        assertThat(chats.getAppPermissions(authContext(2))).isEqualTo(AppPermissionsDto(true, true, true, 300))
        assertThat(chats.getAppPermissions(david)).isEqualTo(AppPermissionsDto(false, false, true, 300))
    }

    @Test
    fun `change title and icon with localized system messages, mute, mark read and unread - a non-manager may not rename`() {
        val anna = authContext(1)
        // The German locale makes the system messages read by profile 2 come out in German, in the
        // third person with the actor's name.
        val ben = authContext(2, locale = Locale.GERMAN)
        val chat = group(anna, ProfileId(1) to MANAGER, ProfileId(2) to WRITER, title = "Old")
        assertThat((chats.updateUserGroupChatTitle(chat.id, "New", anna) as MultiUserChatDto).title).isEqualTo("New")
        assertThat((chats.updateChatIcon(chat.id, icon, anna) as MultiUserChatDto).iconId).isNotNull()
        assertThat((chats.deleteChatIcon(chat.id, anna) as MultiUserChatDto).iconId).isNull()
        // The author reads the same events in the "You ..." form. contains ignores order here.
        assertThat(texts(chat.id, anna)).contains("You changed the chat title from \"Old\" to \"New\".", "You changed the chat picture.")
        // Newest first: the picture removal and the picture change come before the title change,
        // so the same German line appears twice.
        assertThat(texts(chat.id, ben)).containsSubsequence(
            "Anna Albers hat das Chatbild geändert.", "Anna Albers hat das Chatbild geändert.", "Anna Albers hat den Chattitel von „Old“ in „New“ geändert.",
        )
        // Profile 2 is only a WRITER, so renaming is refused.
        assertThatThrownBy { chats.updateUserGroupChatTitle(chat.id, "Mine", ben) }.isInstanceOf(NotAllowedException::class.java)

        chats.muteChat(true, chat.id, ben)
        // Truncated to milliseconds so the equality checks against the value read back hold.
        val readDate = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        // markChatAsRead returns the date it stored.
        assertThat(chats.markChatAsRead(chat.id, ben, readDate)).isEqualTo(readDate)
        assertThat(chats.getReadDate(chat.id, ben)).isEqualTo(readDate)
        chats.getChat(chat.id, ben).let {
            assertThat(it.settings.muted).isTrue()
            assertThat(it.markedAsUnread).isFalse()
            assertThat(it.messageUnreadCount).isZero()
        }
        // Marking as unread sets the flag but leaves the stored read date untouched, as the next
        // check confirms.
        chats.markChatAsUnread(chat.id, ben)
        chats.getChat(chat.id, ben).let {
            assertThat(it.markedAsUnread).isTrue()
            assertThat(it.readDate).isEqualTo(readDate)
        }
    }

    @Test
    fun `delete a chat and restore it with MANAGE on the tenant`() {
        val anna = authContext(1)
        val ben = authContext(2)
        val chat = group(anna, ProfileId(1) to MANAGER, ProfileId(2) to WRITER)
        // Profile 2 posts a message so the test can check that the message content survives
        // deletion and restore.
        messages.createChatMessage(chat.id, SaveChatMessageDto("kept"), emptyList(), emptyList(), ben)
        chats.deleteChat(chat.id, anna)
        // After deletion both the chat and its participant list report NotFoundException, not
        // NotAllowedException.
        assertThatThrownBy { chats.getChat(chat.id, anna) }.isInstanceOf(NotFoundException::class.java)
        assertThatThrownBy { participants.getParticipants(chat.id, anna) }.isInstanceOf(NotFoundException::class.java)
        assertThat(chats.getRecentChats(0, 100, ben).content.map { it.id }).doesNotContain(chat.id)

        // Restoring is refused for profile 2, a WRITER, and allowed for profile 1, the MANAGER.
        assertThatThrownBy { chats.restoreChat(chat.id, ben) }.isInstanceOf(NotAllowedException::class.java)
        chats.restoreChat(chat.id, anna)
        assertThat(chats.getChat(chat.id, ben).id).isEqualTo(chat.id)
        // Participants return with their original permissions. The cast assumes every participant
        // is a profile.
        assertThat(participants.getParticipants(chat.id, ben).map { (it as ProfileParticipantDto).profile.id to it.permissionType })
            .containsExactlyInAnyOrder(ProfileId(1) to MANAGER, ProfileId(2) to WRITER)
        assertThat(texts(chat.id, ben)).contains("kept")
    }

    @Test
    fun `a reader who is not a participant is refused, an unknown chat is not found`() {
        val chat = group(authContext(1), ProfileId(1) to MANAGER)
        val david = authContext(4)
        // Typed () -> Any? so calls with different return types fit one list. Each call must be
        // refused for profile 4, which is not a participant.
        listOf<() -> Any?>(
            { chats.getChat(chat.id, david) },
            { chats.getReadDate(chat.id, david) },
            { chats.markChatAsRead(chat.id, david, Instant.now()) },
            { chats.muteChat(true, chat.id, david) },
            { chats.deleteChat(chat.id, david) },
        ).forEach { assertThatThrownBy { it() }.isInstanceOf(NotAllowedException::class.java) }
        // An unknown chat id gives NotFoundException, distinct from the refusal for a known chat.
        assertThatThrownBy { chats.getChat(ChatId.generate(), authContext(1)) }.isInstanceOf(NotFoundException::class.java)
    }
}
