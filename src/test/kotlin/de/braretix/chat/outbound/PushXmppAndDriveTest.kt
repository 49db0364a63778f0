/*
 * Checks the outbound calls for mobile push, XMPP and the drive. Push tests save tokens straight
 * into the token repository, drive the chat services, and read back what the two scheduled-push
 * repositories hold for each token; the tokens are deleted after each test. XMPP checks read the
 * shared HTTP log file for the requests sent. The drive test calls the drive again to see the
 * effect of a deletion. Juno logins are counted in the same log to show that a refused licence
 * triggers no new login until a licence-change event.
 */
package de.braretix.chat.outbound

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatMessageApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.model.ControlMessageDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.business.DriveService
import de.braretix.chat.business.XmppRestApiService
import de.braretix.chat.business.model.event.JustLicenseChangedEvent
import de.braretix.chat.config.CommonConfigProperties
import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.exception.JunoLoginException.ErrorCode.LICENSE_INVALID
import de.braretix.chat.exception.XmppException
import de.braretix.chat.mobile.model.MobilePushNotification.ApnsChatUpdate
import de.braretix.chat.mobile.model.MobilePushNotification.ApnsNewChatMessage
import de.braretix.chat.mobile.model.MobilePushNotification.FcmChatUpdate
import de.braretix.chat.mobile.model.MobilePushNotification.FcmNewChatMessage
import de.braretix.chat.mobile.model.MobilePushNotification.Token
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePlatform.ANDROID
import de.braretix.chat.mobile.model.MobilePlatform.IOS
import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.service.JunoRestClientService
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.PermissionType.MANAGER
import de.braretix.chat.model.PermissionType.WRITER
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.MobilePushTokenRepository
import de.braretix.chat.persistence.model.DbMobilePushToken
import java.io.File
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockMultipartFile
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestClient
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import reactor.netty.http.client.HttpClient

class PushXmppAndDriveTest : ChatTestSupport() {
    @Autowired lateinit var chats: ChatApplicationService
    @Autowired lateinit var messages: ChatMessageApplicationService
    @Autowired lateinit var participants: ChatParticipantApplicationService
    @Autowired lateinit var tokens: MobilePushTokenRepository
    @Autowired lateinit var mobileApnsScheduledPushNotificationRepository: MobileScheduledPushNotificationRepository
    @Autowired lateinit var mobileFcmScheduledPushNotificationRepository: MobileScheduledPushNotificationRepository
    @Value("\${just.juno.url}") lateinit var junoUrl: String

    /**
     * Ids of the tokens saved in the current test. They are removed after it, so later tests find
     * no extra tokens.
     */
    private val stored = mutableListOf<DbMobilePushToken.Id>()

    @AfterEach
    fun deleteTokens() = tokens.deleteAllById(stored)

    /** A new push token of [profile], stored as the program stores them. */
    private fun token(profile: Long, platform: MobilePlatform, publicKey: String? = null): String =
        "token-${UUID.randomUUID()}".also {
            // Saved with the given platform and optional public key, the profile's canonical id,
            // the test tenant and an English locale.
            tokens.save(DbMobilePushToken(it, platform, publicKey, "PROFILE,$profile", UUID.fromString(TENANT), Locale.ENGLISH, false))
            stored += DbMobilePushToken.Id(it, platform)
        }

    /**
     * Merges the scheduled notifications of both repository fields and keeps those addressed to
     * the given token.
     */
    private fun scheduled(token: String) =
        (mobileApnsScheduledPushNotificationRepository.findAll() + mobileFcmScheduledPushNotificationRepository.findAll())
            .filter { it.token.value == token }.toList()

    /**
     * Waits until exactly one notification is scheduled for the token. With none or several,
     * single() throws and eventually retries.
     */
    private fun pushOf(token: String) = eventually { scheduled(token).single().pushNotification }

    @Test
    fun `a new message and chat changes schedule pushes for the participants' tokens`() {
        val chatId = newChat(2, 3, 4)
        // An EC key on the P-256 curve, X.509-encoded and Base64 text, given only to the iOS
        // token. The APNs push below is expected to carry encrypted content.
        val publicKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public.encoded.let(Base64.getEncoder()::encodeToString)
        // Android tokens for profiles 1, 2 and 4. Profile 1 is the author of the message below,
        // and profile 4 mutes the chat.
        val (author, android, muted) = listOf(1L, 2L, 4L).map { token(it, ANDROID) }
        val ios = token(3, IOS, publicKey)
        // Muting alone already schedules a chat update for profile 4's token.
        chats.muteChat(true, chatId, authContext(4))
        assertThat(pushOf(muted)).isInstanceOf(FcmChatUpdate::class.java)

        messages.createChatMessage(chatId, SaveChatMessageDto("Hello phones"), emptyList(), emptyList(), authContext(1))

        // The author's own token gets a chat update, not a new-message push.
        assertThat(pushOf(author)).isInstanceOf(FcmChatUpdate::class.java)
        // After the message, the muted token still has exactly one scheduled push, and it is an
        // update, not a new-message push.
        assertThat(pushOf(muted)).isInstanceOf(FcmChatUpdate::class.java)
        val fcm = pushOf(android) as FcmNewChatMessage
        assertThat(fcm.unreadMessageCount).isPositive()
        val apns = pushOf(ios) as ApnsNewChatMessage
        assertThat(apns.unreadSocialNotificationCount).isEqualTo(5)
        assertThat(apns.unreadMessageCount).isPositive()
        assertThat(apns.isPostMessageAllowed).isTrue()
        // Title, subtitle and body are all present, but none equals the author's name, the chat
        // title or the message text in plain form.
        assertThat(apns.encryptedContent!!.run { listOf(title, subtitle, body) }).doesNotContainNull().doesNotContain("Anna Albers", "Outbound", "Hello phones")

        // Each token is created just before its action, so its single scheduled push comes from
        // that action.
        val reader = token(2, IOS)
        chats.markChatAsRead(chatId, authContext(2), Instant.now())
        assertThat(pushOf(reader)).isInstanceOf(ApnsChatUpdate::class.java)
        val unreader = token(3, ANDROID)
        chats.markChatAsUnread(chatId, authContext(3))
        assertThat(pushOf(unreader)).isInstanceOf(FcmChatUpdate::class.java)
        val removed = token(4, IOS)
        // Profile 4 is left out of the new set, so its fresh iOS token receives a chat update.
        participants.setParticipants(chatId, mapOf(ProfileId(1) to MANAGER, ProfileId(2) to WRITER, ProfileId(3) to WRITER), authContext(1))
        assertThat(pushOf(removed)).isInstanceOf(ApnsChatUpdate::class.java)
    }

    @Test
    fun `refused pushes are retried with backoff and dropped after their time to live, Juno is asked again only after a licence change`() {
        val now = Instant.now()
        // Two pushes to random tokens. They are saved with the same second timestamp, and the
        // expired one's first timestamp lies three hours back.
        val (fresh, expired) = List(2) { FcmChatUpdate(token = Token("token-${UUID.randomUUID()}"), tenantId = null) }
        mobileFcmScheduledPushNotificationRepository.saveAll(
            listOf(MobileScheduledPushNotification(fresh, now, now), MobileScheduledPushNotification(expired, now - Duration.ofHours(3), now)),
        )
        // The fresh push is refused, so it stays scheduled with retryCount 1 and a time 30 seconds
        // after its original one. The three-hour-old push is removed instead of retried.
        val retried = eventually { scheduled(fresh.token.value).single().also { assertThat(it.retryCount).isEqualTo(1) } }
        assertThat(retried.scheduledTime).isEqualTo(now + Duration.ofSeconds(30))
        assertThat(scheduled(expired.token.value)).isEmpty()

        // a licence key that Juno refuses: one login, then none until the licence changes
        val junoLogins = { File("stubs/run/http.log").readLines().count { it.startsWith("[juno] POST /login") } }
        // A separate client with a licence Juno refuses, so the Spring-managed client is not
        // affected.
        val juno = JunoRestClientService(junoUrl, HttpClient.create(), CommonConfigProperties().apply { license = "not-a-licence" })
        // The log file is shared and keeps growing, so logins are counted relative to this number.
        val logins = junoLogins()
        // Both sends fail with LICENSE_INVALID, yet the log shows only one new login: the refusal
        // is kept and reused for the second call.
        repeat(2) { assertThat(assertThrows<JunoLoginException> { juno.sendPushNotifications(listOf(fresh)) }.errorCode).isEqualTo(LICENSE_INVALID) }
        assertThat(junoLogins()).isEqualTo(logins + 1)
        // The licence-change event clears the stored refusal, so the next send logs in again and
        // fails again.
        juno.onLicenseChanged(JustLicenseChangedEvent(this))
        assertThrows<JunoLoginException> { juno.sendPushNotifications(listOf(fresh)) }
        assertThat(junoLogins()).isEqualTo(logins + 2)
    }
    @Autowired lateinit var xmpp: XmppRestApiService
    @Autowired lateinit var drive: DriveService
    @Autowired lateinit var objectMapper: ObjectMapper
    @Autowired @Qualifier("ejabberdRestClient") lateinit var ejabberdRestClient: RestClient

    /** What the ejabberd stand-in logged (stubs/start writes its output there) about [marker]. */
    private fun ejabberdGot(marker: String) =
        File("stubs/run/http.log").readLines().filter { it.startsWith("[ejabberd]") && marker in it }

    /**
     * A group chat with profile 1 as manager and the given profiles as writers; by default only
     * profile 2.
     */
    private fun newChat(vararg writers: Long = longArrayOf(2)) = ChatId.generate().also { id ->
        chats.createChat(id, CreateChatDto(ChatType.MULTI_USER_CHAT, "Outbound", mapOf(ProfileId(1) to MANAGER) + writers.map { ProfileId(it) to WRITER }), null, authContext(1))
    }

    @Test
    fun `XMPP messages reach online recipients only, pubsub nodes are created, subscribed and published to`() {
        val marker = "control-${UUID.randomUUID()}"
        val chatId = newChat()
        // Addressed to profiles 1 and 2, yet exactly one send_message, to 1@localhost, must appear
        // in the log.
        xmpp.sendControlMessage(setOf(ProfileId(1), ProfileId(2)), ControlMessageDto(marker, chatId))
        eventually { assertThat(ejabberdGot(marker)).singleElement().asString().contains("send_message", "\"to\":\"1@localhost\"") }

        // The pubsub node is named by the chat's canonical id.
        val node = chatId.toCanonicalId()
        xmpp.sendSubscribeStanza(node, listOf(ProfileId(1), ProfileId(2)))
        xmpp.sendUnsubscribeStanza(node, listOf(ProfileId(2)))
        // The two stanzas lead to exactly one node creation and two subscription requests. The
        // first subscribes both profiles; the second sets profile 2 to none.
        eventually {
            assertThat(ejabberdGot("<create node='$node'/>")).hasSize(1)
            assertThat(ejabberdGot("<subscriptions node='$node'>").map { it.substringAfter("node='$node'>").substringBefore("</") }).containsExactlyInAnyOrder(
                "<subscription jid='1@localhost' subscription='subscribed'/><subscription jid='2@localhost' subscription='subscribed'/>",
                "<subscription jid='2@localhost' subscription='none'/>",
            )
        }

        val text = "published-${UUID.randomUUID()}"
        val message = messages.createChatMessage(chatId, SaveChatMessageDto(text), emptyList(), emptyList(), authContext(1))
        // Publishing with a user group reaches both the chat's node and a node named after the
        // group's canonical id.
        xmpp.publishChatMessage(node, message, setOf(UserGroupId(UUID.fromString(TEAM_ALPHA))))
        eventually {
            assertThat(ejabberdGot(text).map { it.substringAfter("<publish node='").substringBefore("'") })
                .containsExactlyInAnyOrder(node, "USER_GROUP,$TEAM_ALPHA")
        }

        // Built with "bad domain" as its first argument; a subscribe through it must fail with
        // XmppException.
        val misconfigured = XmppRestApiService("bad domain", "localhost", "5443", objectMapper, ejabberdRestClient)
        assertThrows<XmppException> { misconfigured.sendSubscribeStanza(node, listOf(ProfileId(1))) }
    }

    @Test
    fun `an attachment is stored in the drive, its video access token read, deleting the message deletes its file`() {
        // Binds a mock request with a just-token header to this thread for the calls below. The
        // finally block resets it so later code on the thread sees no request.
        RequestContextHolder.setRequestAttributes(ServletRequestAttributes(MockHttpServletRequest().apply { addHeader("just-token", "t") }))
        try {
            // A 64-byte, all-zero payload declared as an MP4 video.
            val clip = MockMultipartFile("files", "clip.mp4", "video/mp4", ByteArray(64))
            val message = messages.createChatMessage(newChat(), SaveChatMessageDto(null), listOf(clip), emptyList(), authContext(1))
            val document = message.attachments.single().documentId
            // the token comes quoted from the drive
            assertThat(drive.getUnauthorizedVideoUrl(document)).matches("/drive/api/unauthenticated/previewVideoFile/[^\"]+")

            messages.deleteChatMessage(message.id, authContext(1))
            // Once the message is deleted, the drive answers 404 for its document, which shows the
            // file went with it.
            assertThrows<HttpClientErrorException.NotFound> { drive.getUnauthorizedVideoUrl(document) }
        } finally {
            RequestContextHolder.resetRequestAttributes()
        }
    }
}
