package de.braretix.chat.kafka

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatMessageApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.ProfileParticipantDto
import de.braretix.chat.application.model.UserGroupParticipantDto
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.UserGroupId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.PayloadApplicationEvent
import org.springframework.kafka.core.KafkaTemplate

/**
 * Feeds records into the Kafka topics the program listens to, then waits until their effects show
 * up in services and published events.
 */
class IngestionTest : ChatTestSupport() {
    @Autowired lateinit var kafka: KafkaTemplate<String, String?>
    @Autowired lateinit var context: ConfigurableApplicationContext
    @Autowired lateinit var profileService: ProfileService
    @Autowired lateinit var userGroupService: UserGroupService
    @Autowired lateinit var chatApplicationService: ChatApplicationService
    @Autowired lateinit var messageApplicationService: ChatMessageApplicationService
    @Autowired lateinit var participantApplicationService: ChatParticipantApplicationService

    /**
     * Events can be added from listener threads while the test thread reads the list.
     */
    private val events = CopyOnWriteArrayList<Any>()
    /**
     * Payload events are unwrapped, so plain objects published as events can be filtered by their
     * own class.
     */
    private val listener = ApplicationListener<ApplicationEvent> { events += (it as? PayloadApplicationEvent<*>)?.payload ?: it }

    /**
     * The listener is added per test and removed after it, so it does not stay in the shared
     * context.
     */
    @BeforeEach
    fun listen() = context.addApplicationListener(listener)

    @AfterEach
    fun stopListening() = context.removeApplicationListener(listener)

    /**
     * get() waits for the broker's acknowledgement, so the record is stored before any eventually
     * check starts.
     */
    private fun send(topic: String, key: String, value: String?) = kafka.send(topic, key, value).get()

    /** Sends [records] at once, so that the listener gets them in one poll. */
    private fun sendTogether(topic: String, vararg records: Pair<String, String?>) =
        records.map { (key, value) -> kafka.send(topic, key, value) }.forEach { it.get() }

    private fun profileJson(id: Long, lastName: String, deleted: Boolean = false) =
        """{"id":"PROFILE,$id","tenantId":"TENANT,$TENANT","firstName":"Sync","lastName":"$lastName","active":true,"blocked":false,"deleted":$deleted}"""

    private fun sendProfile(id: Long, lastName: String, deleted: Boolean = false) = send("just.persons", "PROFILE,$id", profileJson(id, lastName, deleted))

    private fun newChat(vararg participants: ParticipantId) = ChatId.generate().also { chatId ->
        val map = participants.associateWith { PermissionType.WRITER } + (ProfileId(1) to PermissionType.MANAGER)
        chatApplicationService.createChat(chatId, CreateChatDto(ChatType.MULTI_USER_CHAT, "ingest", map), null, authContext(1))
    }

    private fun participantIds(chatId: ChatId) = participantApplicationService.getParticipants(chatId, authContext(1))
        .map { (it as? ProfileParticipantDto)?.profile?.id ?: (it as UserGroupParticipantDto).userGroup.id }

    private fun participantEvents(chatId: ChatId) =
        events.filterIsInstance<ChatParticipantsChangedEvent>().filter { it.chatId == chatId && !it.isNewChat }

    private fun lastMessage(chatId: ChatId) =
        messageApplicationService.getMessages(chatId, limit = 1, includeOffsetMessage = false, authContext = authContext(1)).content.single().message

    @Test
    fun `profiles from just persons are stored, updated and deleted from their chats, past an unreadable and an unsavable record`() {
        // A random id well above the small ids used with authContext avoids clashes with those
        // profiles and with earlier runs.
        val id = 1000 + Random.nextLong(1_000_000_000)
        val profileId = ProfileId(id)
        // This record cannot be parsed. It must be skipped without holding up the records that
        // follow.
        send("just.persons", "PROFILE,$id", "{not a profile")
        sendTogether("just.persons", "PROFILE,${id + 1}" to profileJson(id + 1, """Null\u0000"""), "PROFILE,$id" to profileJson(id, "New"))
        eventually { assertThat(profileService.getById(profileId).lastName).isEqualTo("New") }
        val chatId = newChat(profileId)

        sendProfile(id, "Changed")
        eventually { assertThat(profileService.getById(profileId).lastName).isEqualTo("Changed") }
        eventually {
            // The first event, null to ACTIVE, comes from creating the profile and the second from
            // updating it. containsExactly rules out any further event.
            assertThat(events.filterIsInstance<ProfileUpdatedEvent>().filter { it.profileId == profileId }.map { it.oldStatus to it.newStatus })
                .containsExactly(null to ProfileStatus.ACTIVE, ProfileStatus.ACTIVE to ProfileStatus.ACTIVE)
        }

        // A deleted profile is removed from its chats, leaving only manager 1, and the chat gets a
        // system message about it.
        sendProfile(id, "Changed", deleted = true)
        eventually { assertThat(participantIds(chatId)).containsExactly(ProfileId(1)) }
        eventually { assertThat(lastMessage(chatId)).isEqualTo("A deleted user was removed from the conversation.") }
    }

    @Test
    fun `user groups and memberships from Kafka reach the participants of the group's chats, past malformed keys`() {
        val profileId = ProfileId(1000 + Random.nextLong(1_000_000_000))
        val groupId = UserGroupId(UUID.randomUUID())
        sendProfile(profileId.value, "Member")
        // The record with a malformed key and a null value must be skipped while the valid group
        // record in the same poll is stored.
        sendTogether(
            "just.people.userGroup",
            "USER_GROUP,not-a-uuid" to null,
            "$groupId" to """{"id":"$groupId","tenantId":"TENANT,$TENANT","name":"Sync group"}""",
        )
        eventually { assertThat(profileService.findByIds(setOf(profileId))).isNotEmpty }
        eventually { assertThat(userGroupService.findByIds(setOf(groupId))[groupId]?.name).isEqualTo("Sync group") }
        val chatId = newChat(groupId)
        // The group has no members yet, so the profile cannot see the chat.
        assertThrows<NotAllowedException> { chatApplicationService.getChat(chatId, authContext(profileId.value)) }

        // Membership keys are group@profile and values are "true" or "false". The key without "@"
        // and the key with a bad group id must be skipped, and the valid one applied.
        sendTogether(
            "just.people.userGroupMembers",
            "$profileId" to "true", "USER_GROUP,not-a-uuid@$profileId" to "true", "$groupId@$profileId" to "true",
        )
        eventually { chatApplicationService.getChat(chatId, authContext(profileId.value)) }
        // isNewChat events are excluded, so only the change caused by the membership counts.
        eventually { assertThat(participantEvents(chatId).map { it.effectiveProfileIdsAdded }).contains(setOf(profileId)) }

        send("just.people.userGroupMembers", "$groupId@$profileId", "false")
        eventually { assertThrows<NotAllowedException> { chatApplicationService.getChat(chatId, authContext(profileId.value)) } }
        eventually { assertThat(participantEvents(chatId).map { it.effectiveProfileIdsRemoved }).contains(setOf(profileId)) }

        // A null value deletes the group, which also removes it from its chats.
        send("just.people.userGroup", "$groupId", null)
        eventually { assertThat(participantIds(chatId)).containsExactly(ProfileId(1)) }
        // No wait is needed here, because the participant removal was already awaited.
        assertThat(userGroupService.findByIds(setOf(groupId))).isEmpty()
        eventually { assertThat(lastMessage(chatId)).isEqualTo("A deleted user group was removed from the conversation.") }
    }
}
