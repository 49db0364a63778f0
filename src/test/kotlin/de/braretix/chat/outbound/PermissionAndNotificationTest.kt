/*
 * Checks what the chat services publish to Kafka: permission items and role assignments on the
 * permission topics, and deletion notices on a notification topic. Each test opens a TopicReader
 * at the topic's current end, so it sees only records written afterwards. It then drives the
 * application services and polls until the expected records show up. Most checks compare records
 * by key and look only at the last value per key. One test builds its own PermissionService
 * against an unreachable broker to check that a failed send is logged, not thrown.
 */
package de.braretix.chat.outbound

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.business.PermissionService
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.PermissionType.MANAGER
import de.braretix.chat.model.PermissionType.READER
import de.braretix.chat.model.PermissionType.WRITER
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.permission.client.kafka.MultiRoleAssignmentProducer
import de.braretix.permission.client.kafka.PermissionItemProducer
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.kafka.core.DefaultKafkaProducerFactory
import org.springframework.kafka.core.KafkaTemplate

@ExtendWith(OutputCaptureExtension::class)
class PermissionAndNotificationTest : ChatTestSupport() {
    @Autowired lateinit var chats: ChatApplicationService
    @Autowired lateinit var participants: ChatParticipantApplicationService
    @Autowired lateinit var permissionService: PermissionService
    @Autowired lateinit var chatRepository: ChatRepository
    @Autowired lateinit var chatParticipantRepository: ChatParticipantRepository

    private val json = jacksonObjectMapper()

    /** Reads [topic] from its current end on; [read] polls until its check passes on all records read. */
    private class TopicReader(topic: String) {
        // Partitions are assigned by hand, with no consumer group, and the reader seeks to the
        // end. Calling position on each partition resolves that lazy seek right away. Without it,
        // the end would be fixed at the first poll, and records produced between construction and
        // that poll would be skipped.
        private val consumer = KafkaConsumer(mapOf<String, Any>("bootstrap.servers" to "localhost:9092"), StringDeserializer(), StringDeserializer())
            .apply { assign(partitionsFor(topic).map { TopicPartition(topic, it.partition()) }); seekToEnd(assignment()); assignment().forEach(::position) }
        // Grows across calls to read, so every check sees all records since the reader was
        // created, not just the latest poll.
        val records = mutableListOf<ConsumerRecord<String, String?>>()

        // Each attempt polls for up to 300 ms, appends what came, and runs the check on the whole
        // list. A failing check makes eventually try again, so polling continues.
        fun <T> read(check: (List<ConsumerRecord<String, String?>>) -> T): T = eventually { records += consumer.poll(Duration.ofMillis(300)); check(records) }

        /** The last value per key. */
        fun <T> latest(check: (Map<String, String?>) -> T): T = read { r -> check(r.associate { it.key() to it.value() }) }
    }

    @Test
    fun `permission items and role replacements are published on create, change, republish and delete`() {
        // Both readers must exist before the chat is created so that its records land after their
        // start offsets.
        val items = TopicReader(PermissionItemProducer.TOPIC)
        val roles = TopicReader(MultiRoleAssignmentProducer.TOPIC)
        val chatId = ChatId.generate()
        val chat = chatId.toPermissionItemId()
        val asset = chatId.toAssetPermissionId()
        val anna = authContext(1)
        val team = UserGroupId(UUID.fromString(TEAM_ALPHA))
        // The chat gets a manager profile, a writer profile and a reader user group, one per role
        // checked below.
        chats.createChat(chatId, CreateChatDto(ChatType.MULTI_USER_CHAT, "Perms", mapOf(ProfileId(1) to MANAGER, ProfileId(4) to WRITER, team to READER)), null, anna)

        // The chat's item hangs under the tenant, and the asset item hangs under the chat's item,
        // so the items form a two-level tree.
        items.latest {
            assertThat(json.readTree(it[chat])["parentItemId"].asText()).isEqualTo("TENANT,$TENANT")
            assertThat(json.readTree(it[asset])["parentItemId"].asText()).isEqualTo(chat)
        }
        // Role keys are the permission name, an @ and the chat's item id. Values are JSON arrays
        // of participant ids.
        roles.latest {
            assertThat(listOf(it["MANAGER@$chat"], it["WRITER@$chat"], it["READER@$chat"]))
                .containsExactly("""["PROFILE,1"]""", """["PROFILE,4"]""", """["USER_GROUP,$TEAM_ALPHA"]""")
        }

        // The new participant set drops profile 4 and the group. The reader role then carries an
        // empty array instead of disappearing.
        participants.setParticipants(chatId, mapOf(ProfileId(1) to MANAGER, ProfileId(3) to WRITER), anna)
        roles.latest { assertThat(listOf(it["WRITER@$chat"], it["READER@$chat"])).containsExactly("""["PROFILE,3"]""", "[]") }

        // The record counts are taken before republishing, so the checks below look only at
        // records written by the republish run.
        val (itemsBefore, rolesBefore) = items.records.size to roles.records.size
        // republishPermissions returns a function; nothing is published until it is invoked.
        permissionService.republishPermissions().invoke()
        items.read { r ->
            val republished = r.drop(itemsBefore).map { it.key() }
            // Besides the chat's two items, the republish run's first key is REPUBLISH,CHAT and
            // its last is REPUBLISH,CHAT_ASSET.
            assertThat(republished).contains(chat, asset).startsWith("REPUBLISH,CHAT").endsWith("REPUBLISH,CHAT_ASSET")
        }
        roles.read { r -> assertThat(r.drop(rolesBefore).map { it.key() }).contains("MANAGER@$chat", "WRITER@$chat") }

        chats.deleteChat(chatId, anna)
        // After deletion both items end with a null value, and every role of the chat ends as an
        // empty array.
        items.latest { assertThat(it).containsEntry(chat, null).containsEntry(asset, null) }
        roles.latest { r -> assertThat(listOf(MANAGER, WRITER, READER).map { r["${it.name}@$chat"] }).containsOnly("[]") }
    }

    @Test
    fun `a permission record the broker does not acknowledge is logged, the call does not fail`(output: CapturedOutput) {
        // No broker listens on port 1, and max.block.ms of 500 caps how long the producer waits
        // for metadata, so the send fails quickly.
        val factory = DefaultKafkaProducerFactory(mapOf<String, Any>("bootstrap.servers" to "localhost:1", "max.block.ms" to 500), StringSerializer(), StringSerializer())
        val template = KafkaTemplate(factory)
        // Built by hand around this template so that only this call uses the unreachable broker;
        // the Spring-managed service is left untouched.
        PermissionService(chatRepository, chatParticipantRepository, MultiRoleAssignmentProducer(template), PermissionItemProducer(template))
            .addPermissionItemForNewChat(ChatId.generate(), TenantId(UUID.fromString(TENANT)))

        // The call above returned normally. The failure shows only in the captured output,
        // together with the exception name.
        assertThat(output).contains("error while waiting for response from permission service", "WaitForOffsetException")
        // Closes the producers the factory created for this test.
        factory.destroy()
    }

    @Test
    fun `deleting a chat notifies the other participants in German and English`() {
        val notifications = TopicReader("just.notifications")
        val group = ChatId.generate()
        val title = "Gone ${UUID.randomUUID()}"
        chats.createChat(group, CreateChatDto(ChatType.MULTI_USER_CHAT, title, mapOf(ProfileId(1) to MANAGER, ProfileId(2) to WRITER)), null, authContext(1))
        chats.deleteChat(group, authContext(1))
        val oneOnOne = ChatId.generate()
        // A one-on-one chat with an empty title, created and deleted by profile 3.
        chats.createChat(oneOnOne, CreateChatDto(ChatType.ONE_ON_ONE, "", mapOf(ProfileId(3) to MANAGER, ProfileId(5) to MANAGER)), null, authContext(3))
        chats.deleteChat(oneOnOne, authContext(3))

        // Other records may share this topic, so notices are picked by the random group title or
        // by PROFILE,5 among the receivers. Exactly two must match, and they are keyed by their
        // title.
        val sent = notifications.read { r ->
            r.map { json.readTree(it.value()) }.filter { it["title"].asText() == title || "\"PROFILE,5\"" in it["receivers"].toString() }
                .also { assertThat(it).hasSize(2) }.associateBy { it["title"].asText() }
        }
        val groupDeleted = sent.getValue(title)
        assertThat(groupDeleted["type"].asText()).isEqualTo("CONVERSATION_DELETED")
        assertThat(groupDeleted["receivers"].map { it.asText() }).containsExactlyInAnyOrder("PROFILE,1", "PROFILE,2")
        // The deleting profile is listed among the receivers and also as the only excluded
        // receiver.
        assertThat(groupDeleted["excludedReceivers"].toString()).isEqualTo("""["PROFILE,1"]""")
        assertThat(groupDeleted["localizedText"].toString())
            .isEqualTo("""{"de":"Der Chat „$title“ wurde von Anna Albers gelöscht.","en":"The chat \"$title\" was deleted by Anna Albers."}""")
        // The one-on-one notice carries a person's name as its title, not the chat's empty title.
        // That name is also the deleter named in the text.
        val oneOnOneDeleted = sent.getValue("Clara Conrad")
        assertThat(oneOnOneDeleted["excludedReceivers"].toString()).isEqualTo("""["PROFILE,3"]""")
        assertThat(oneOnOneDeleted["localizedText"]["de"].asText()).isEqualTo("Der Chat „Clara Conrad“ wurde von Clara Conrad gelöscht.")
    }
}
