package de.braretix.chat.business

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatMessageApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ReactionId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Instant
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/**
 * Checks that a full sync for profile 2 returns everything the profile can see, and that a sync
 * since an instant returns only what changed after it.
 */
class ChangesServiceTest : ChatTestSupport() {
    @Autowired lateinit var changesService: ChangesService
    @Autowired lateinit var chatApplicationService: ChatApplicationService
    @Autowired lateinit var messageApplicationService: ChatMessageApplicationService
    @Autowired lateinit var participantApplicationService: ChatParticipantApplicationService
    @Autowired lateinit var userGroupService: UserGroupService

    private val tenant = TenantId(UUID.fromString(TENANT))
    private val teamAlpha = UserGroupId(UUID.fromString(TEAM_ALPHA))

    /**
     * A Long becomes a ProfileId and anything else must be a UserGroupId, or the cast throws.
     * Profile 1 creates every chat.
     */
    private fun chat(vararg participants: Pair<Any, PermissionType>): ChatId = ChatId.generate().also {
        val map = participants.associate { (p, t) -> (if (p is Long) ProfileId(p) else p as UserGroupId) as ParticipantId to t }
        chatApplicationService.createChat(it, CreateChatDto(ChatType.MULTI_USER_CHAT, "sync", map), null, authContext(1))
    }

    /**
     * Returns the new message's id. [cited] makes the message quote an earlier one.
     */
    private fun write(chatId: ChatId, profile: Long, text: String, cited: ChatMessageId? = null) =
        messageApplicationService.createChatMessage(chatId, SaveChatMessageDto(text, cited), emptyList(), emptyList(), authContext(profile)).id

    @Test
    fun `getChanges gives the full sync of a profile and then only what changed since`() {
        val now = Instant.now()
        // The test expects this group in the full sync even though no chat lists it. The finally
        // block deletes it so that later tests do not get it in their syncs.
        val allUsers = userGroupService.save(UserGroup(UserGroupId(UUID.randomUUID()), tenant, "All", true, now, now))
        try {
            val a = chat(1L to PermissionType.MANAGER, 2L to PermissionType.WRITER, teamAlpha to PermissionType.READER)
            val left = chat(1L to PermissionType.MANAGER, 2L to PermissionType.WRITER)
            val quiet = chat(1L to PermissionType.MANAGER, 2L to PermissionType.WRITER)
            // Two chats with the same participants, so one can be marked as read and the other as
            // unread.
            val (read, unread) = List(2) { chat(1L to PermissionType.MANAGER, 2L to PermissionType.WRITER) }
            val m1 = write(a, 1, "first")
            val m2 = write(a, 2, "second", m1)
            // The reaction comes from profile 3, which has no ProfileId entry in any chat here,
            // yet profile 3 must appear among the profiles.
            messageApplicationService.react(a, m1, "👍", authContext(3))
            // Muting is a setting of profile 2 alone. The settings check expects it on `a` and not
            // on `quiet`.
            chatApplicationService.muteChat(true, a, authContext(2))

            // The checks use contains, because profile 2 may also have chats, messages and groups
            // from other tests.
            val full = changesService.getChanges(ChangeQuery.All, ProfileId(2), tenant)
            assertThat(full.chats.map { it.id }).contains(a, left, quiet)
            assertThat(full.messages.map { it.id }).contains(m1, m2)
            assertThat(full.reactions.filter { it.messageId == m1 }.map { it.authorId }).containsExactly(ProfileId(3))
            assertThat(full.profiles.map { it.id }).contains(ProfileId(1), ProfileId(2), ProfileId(3))
            assertThat(full.userGroups.map { it.id }).contains(teamAlpha, allUsers.id)
            // Only this test's chats are compared, so settings from other tests do not matter.
            assertThat(full.chatSettings.filter { it.chatId in setOf(a, quiet) }.associate { it.chatId to it.muted })
                .isEqualTo(mapOf(a to true, quiet to false))
            assertThat(full.leftChats).isEmpty()

            // The sleeps put `since` clearly after every write above and before every write below,
            // even with coarse timestamps.
            Thread.sleep(50)
            val since = Instant.now()
            Thread.sleep(50)
            participantApplicationService.leaveChat(left, authContext(2))
            messageApplicationService.deleteReaction(a, m1, authContext(3))
            val m3 = write(a, 1, "third", m1)
            // The read date lies 60 seconds before `since`, yet `read` must still count as
            // changed. The change has to follow from when the mark was made, not from the date it
            // carries.
            chatApplicationService.markChatAsRead(read, authContext(2), since.minusSeconds(60)) // a read date from before
            chatApplicationService.markChatAsUnread(unread, authContext(2))

            val changed = changesService.getChanges(ChangeQuery.Changed(since), ProfileId(2), tenant)
            // `left` must drop out of the chats and appear only in leftChats. `quiet` had no
            // change at all.
            assertThat(changed.chats.map { it.id }).contains(a, read, unread).doesNotContain(left, quiet)
            // m1 is older than `since` but must still arrive, through citedMessages, because the
            // new m3 cites it.
            assertThat(changed.messages.map { it.id }).contains(m3).doesNotContain(m1, m2)
            assertThat(changed.citedMessages.map { it.id }).contains(m1)
            // Only this test's chats are checked, since other tests may have left chats as profile
            // 2.
            assertThat(changed.leftChats.filter { it in setOf(a, left, quiet) }).containsExactly(left)
            // A deleted reaction is named by its message and its author.
            assertThat(changed.deletedReactions).contains(ReactionId(m1, ProfileId(3)))
            assertThat(changed.reactions.filter { it.messageId == m1 }).isEmpty()
        } finally {
            userGroupService.deleteById(allUsers.id)
        }
    }
}
