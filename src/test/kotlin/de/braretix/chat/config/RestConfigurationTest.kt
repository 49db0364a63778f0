/*
 * Checks that the application's JSON mapper and the web binder set up by RestConfiguration turn
 * every id type into one canonical text and back. A single table pairs each type with a sample
 * value and its expected text. The JSON test walks the whole table, checking plain values and map
 * keys, and then checks instants. The binder test walks the same table except for two types. The
 * table is built from a random UUID held per test instance, so texts differ between runs but agree
 * within one test.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.ChatTestSupport
import de.braretix.chat.business.model.xmpp.JabberId
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Instant
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.WebDataBinder

class RestConfigurationTest : ChatTestSupport() {
    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var restConfiguration: RestConfiguration

    private val uuid = UUID.randomUUID()

    /** Each registered type with a value and the text it stands for. */
    private val ids: List<Triple<Class<*>, Any, String>> = listOf(
        Triple(ParticipantId::class.java, UserGroupId(uuid), "USER_GROUP,$uuid"),
        Triple(ChatId::class.java, ChatId(uuid), "CHAT,$uuid"),
        Triple(ChatMessageId::class.java, ChatMessageId(uuid), "CHAT_MESSAGE,$uuid"),
        Triple(ProfileId::class.java, ProfileId(42), "PROFILE,42"),
        Triple(TenantId::class.java, TenantId(uuid), "TENANT,$uuid"),
        Triple(UserGroupId::class.java, UserGroupId(uuid), "USER_GROUP,$uuid"),
        Triple(ChatMessageAttachmentId::class.java, ChatMessageAttachmentId(uuid), "CHAT_MESSAGE_ATTACHMENT,$uuid"),
        Triple(DriveDocumentId::class.java, DriveDocumentId(uuid), "DRIVE_DOCUMENT,$uuid"),
        Triple(DriveDocumentVersionId::class.java, DriveDocumentVersionId(uuid), "DRIVE_DOCUMENT_VERSION,$uuid"),
        Triple(MobileSyncToken::class.java, MobileSyncToken(Instant.ofEpochMilli(1714558530123)), "1714558530123"),
        Triple(JabberId::class.java, JabberId("42", "localhost", "app"), "42@localhost/app"),
        Triple(MobileImageId::class.java, MobileImageId("DRIVE_DOCUMENT,$uuid"), "DRIVE_DOCUMENT,$uuid"),
    )

    @Test
    fun `the application's ObjectMapper writes and reads ids as canonical strings, also as map keys, and instants as ISO text`() {
        // Each row is checked four ways: written as a value, read back by its class, written as a
        // map key, and read back through a typed map. That covers the key serializers and key
        // deserializers as well as the plain ones.
        ids.forEach { (type, value, text) ->
            assertThat(objectMapper.writeValueAsString(value)).isEqualTo("\"$text\"")
            assertThat(objectMapper.readValue("\"$text\"", type)).isEqualTo(value)
            // The map type names the row's class as key type so Jackson builds typed keys when
            // reading. Reading into a raw Map would leave the keys as strings, and the equality
            // check below would fail.
            val mapType = objectMapper.typeFactory.constructMapType(Map::class.java, type, Int::class.java)
            assertThat(objectMapper.writeValueAsString(mapOf(value to 1))).isEqualTo("{\"$text\":1}")
            assertThat(objectMapper.readValue<Map<*, *>>("{\"$text\":1}", mapType)).isEqualTo(mapOf(value to 1))
        }
        // The instant has millisecond precision. It must come back as ISO-8601 text in UTC with
        // the fraction kept, not as a number.
        val instant = Instant.parse("2024-05-01T10:15:30.123Z")
        assertThat(objectMapper.writeValueAsString(instant)).isEqualTo("\"2024-05-01T10:15:30.123Z\"")
        assertThat(objectMapper.readValue("\"2024-05-01T10:15:30.123Z\"", Instant::class.java)).isEqualTo(instant)
    }

    @Test
    fun `the web binder turns request texts into the id types`() {
        // initBinder is applied to a bare binder with no target object, so only the converters or
        // editors it registers decide how convertIfNecessary turns text into a type.
        val binder = WebDataBinder(null).also(restConfiguration::initBinder)
        // JabberId and MobileImageId are left out of the binder check; the JSON test above still
        // covers them.
        ids.filter { (type) -> type != JabberId::class.java && type != MobileImageId::class.java }.forEach { (type, value, text) ->
            assertThat(binder.convertIfNecessary(text, type)).isEqualTo(value)
        }
    }
}
