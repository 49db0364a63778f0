/*
 * Tests listing, replacing and leaving a chat's participants through
 * ChatParticipantApplicationService, including the system messages written for additions, removals
 * and departures. chat() creates a multi-user chat as profile 1 with the given map. simple()
 * reduces each participant DTO, whether profile or user group, to a name and permission pair, so
 * assertions ignore ids. lastMessage reads the newest text as a chosen profile, so one system
 * message can be checked in both the actor's and another reader's wording.
 */
package de.braretix.chat.application

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.ParticipantDto
import de.braretix.chat.application.model.ProfileParticipantDto
import de.braretix.chat.application.model.UserGroupParticipantDto
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.PermissionType.MANAGER
import de.braretix.chat.model.PermissionType.READER
import de.braretix.chat.model.PermissionType.WRITER
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired

class ChatParticipantApplicationServiceTest : ChatTestSupport() {
    @Autowired
    lateinit var chats: ChatApplicationService

    @Autowired
    lateinit var messages: ChatMessageApplicationService

    @Autowired
    lateinit var participants: ChatParticipantApplicationService

    /**
     * The user group parsed from TEAM_ALPHA, used as a participant key next to profile ids.
     */
    private val team = UserGroupId(UUID.fromString(TEAM_ALPHA))

    private fun chat(participants: Map<ParticipantId, PermissionType>): ChatId = ChatId.generate().also {
        chats.createChat(it, CreateChatDto(ChatType.MULTI_USER_CHAT, "Participants", participants), null, authContext(1))
    }

    /**
     * The when covers both participant DTO subtypes without an else branch.
     */
    private fun Set<ParticipantDto>.simple() = map {
        when (it) {
            is ProfileParticipantDto -> it.profile.fullName to it.permissionType
            is UserGroupParticipantDto -> it.userGroup.name to it.permissionType
        }
    }

    /**
     * A limit of 1 with no offset gives the newest message. single() fails if the chat has no
     * message at all.
     */
    private fun lastMessage(chatId: ChatId, profile: Long) =
        messages.getMessages(chatId, limit = 1, includeOffsetMessage = false, authContext = authContext(profile)).content.single().message

    @Test
    fun `participants are listed and set, with system messages naming the added and removed`() {
        val chatId = chat(mapOf(ProfileId(1) to MANAGER, ProfileId(4) to WRITER))
        // The map replaces the whole participant set: profile 4 drops to READER and the group is
        // added as WRITER.
        val changed = participants.setParticipants(chatId, mapOf(ProfileId(1) to MANAGER, ProfileId(4) to READER, team to WRITER), authContext(1))
        assertThat(changed.simple()).containsExactlyInAnyOrder("Anna Albers" to MANAGER, "David Dietz" to READER, "Team Alpha" to WRITER)
        // The actor sees "by you". Profile 2, who reaches the chat through the group, sees the
        // actor's name.
        assertThat(lastMessage(chatId, 1)).isEqualTo("\"Team Alpha\" was added by you.")
        assertThat(lastMessage(chatId, 2)).isEqualTo("\"Team Alpha\" was added by Anna Albers.")

        // Leaving profile 4 out of the map removes it, and the removal becomes the newest system
        // message.
        participants.setParticipants(chatId, mapOf(ProfileId(1) to MANAGER, team to WRITER), authContext(1))
        assertThat(participants.getParticipants(chatId, authContext(2)).simple())
            .containsExactlyInAnyOrder("Anna Albers" to MANAGER, "Team Alpha" to WRITER)
        assertThat(lastMessage(chatId, 1)).isEqualTo("David Dietz was removed by you.")

        // Profile 2, a WRITER through the group, may not replace participants.
        assertThrows<NotAllowedException> { participants.setParticipants(chatId, mapOf(ProfileId(2) to MANAGER), authContext(2)) }
        assertThrows<NotAllowedException> { participants.getParticipants(chatId, authContext(4)) }
        assertThrows<NotFoundException> { participants.getParticipants(ChatId.generate(), authContext(1)) }
    }

    @Test
    fun `leaving a chat, not as its last manager nor as a member through a group`() {
        val chatId = chat(mapOf(ProfileId(1) to MANAGER, ProfileId(4) to WRITER, team to READER))
        // Profile 4, a direct WRITER, leaves; it disappears from the list and a departure message
        // is written.
        participants.leaveChat(chatId, authContext(4))
        assertThat(participants.getParticipants(chatId, authContext(1)).simple()).doesNotContain("David Dietz" to WRITER)
        assertThat(lastMessage(chatId, 1)).isEqualTo("David Dietz left the conversation.")
        // Profile 1 is the only MANAGER and may not leave. Profile 2 is a member only through the
        // group and is refused too.
        assertThrows<NotAllowedException> { participants.leaveChat(chatId, authContext(1)) }
        assertThrows<NotAllowedException> { participants.leaveChat(chatId, authContext(2)) }
    }
}
