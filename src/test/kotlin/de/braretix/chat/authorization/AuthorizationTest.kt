/*
 * Tests authorization in five areas. First, the argument resolver that turns the Spring Security
 * authentication into an AuthorizationContext. Then the read, write and manage checks for direct
 * and group participants, creation rights from app roles, and tenant separation. Last, temporary
 * management once a chat's last manager is deleted. resolve places an Authentication in
 * SecurityContextHolder and calls authorizationContextResolver from ChatTestSupport. The final
 * test feeds profile records in over Kafka and polls with eventually until they take effect.
 */
package de.braretix.chat.authorization

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.MultiUserChatDto
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.UnauthorizedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.PermissionType.MANAGER
import de.braretix.chat.model.PermissionType.READER
import de.braretix.chat.model.PermissionType.WRITER
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.jwtfilter.JwtAuthenticationToken
import java.util.Locale
import kotlin.random.Random
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.MethodParameter
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.context.request.ServletWebRequest

class AuthorizationTest : ChatTestSupport() {
    @Autowired
    lateinit var chats: ChatApplicationService

    @Autowired
    lateinit var participants: ChatParticipantApplicationService

    @Autowired
    lateinit var authorizationService: AuthorizationService

    @Autowired
    lateinit var kafka: KafkaTemplate<String, String>

    private val teamAlpha = UserGroupId.fromCanonicalId("USER_GROUP,$TEAM_ALPHA")

    private fun p(id: Long) = ProfileId(id)

    /**
     * The file argument is skipped by naming authContext, so createChat's default for it is used.
     * The chat is created by profile `by` in the given tenant.
     */
    private fun groupChat(by: Long, members: Map<ParticipantId, PermissionType>, tenant: String = TENANT) = ChatId.generate().also {
        chats.createChat(it, CreateChatDto(ChatType.MULTI_USER_CHAT, "auth", members), authContext = authContext(by, tenant))
    }

    /**
     * Sets the authentication on the shared security context and leaves it there after the call.
     * The MethodParameter is built from this method's own Authentication parameter at index 0, and
     * no model container or binder factory is passed.
     */
    private fun resolve(authentication: Authentication?) = MockHttpServletRequest().let { request ->
        SecurityContextHolder.getContext().authentication = authentication
        authorizationContextResolver.resolveArgument(
            MethodParameter(javaClass.getDeclaredMethod("resolve", Authentication::class.java), 0), null, ServletWebRequest(request), null,
        )
    }

    @Test
    fun `the resolver makes the context of a JWT-authenticated request`() {
        // authContext builds the context the same way a JWT-authenticated request would, carrying
        // profile, tenant and locale.
        val context = authContext(2, locale = Locale.GERMAN)
        assertThat(context.profileId).isEqualTo(p(2))
        assertThat(context.tenantId).isEqualTo(TenantId.fromCanonicalId("TENANT,$TENANT"))
        assertThat(context.locale).isEqualTo(Locale.GERMAN)
    }

    @Test
    fun `the resolver refuses requests without a usable JWT`() {
        val tenant = mapOf("tenantId" to "TENANT,$TENANT")
        // Each entry must be refused with UnauthorizedException. The cases are no authentication,
        // a non-JWT token, a non-numeric profile id, a tenant as subject, a tenantId of the wrong
        // kind, and no tenantId. `as` labels a failure with the offending token.
        listOf(
            null,
            UsernamePasswordAuthenticationToken.authenticated("PROFILE,1", null, emptyList()),
            JwtAuthenticationToken("PROFILE,one", tenant),
            JwtAuthenticationToken("TENANT,$TENANT", tenant),
            JwtAuthenticationToken("PROFILE,1", mapOf("tenantId" to "USER_GROUP,$TENANT")),
            JwtAuthenticationToken("PROFILE,1", emptyMap()),
        ).forEach { assertThatThrownBy { resolve(it) }.`as`("$it").isInstanceOf(UnauthorizedException::class.java) }
    }

    @Test
    fun `chats are read, written and managed by permission type, directly or through a user group`() {
        val chatId = groupChat(1, mapOf(p(1) to MANAGER, p(4) to WRITER, teamAlpha to READER))
        val actions = { profile: Long -> (chats.getChat(chatId, authContext(profile)) as MultiUserChatDto).allowedActions }
        // AllowedActions is compared positionally: the MANAGER gets every flag but the second, the
        // WRITER only the last, and profile 2 none.
        assertThat(actions(1)).isEqualTo(AllowedActions(true, false, true, true, true, true))
        assertThat(actions(4)).isEqualTo(AllowedActions(false, false, false, false, false, true))
        assertThat(actions(2)).isEqualTo(AllowedActions(false, false, false, false, false, false))

        val reader = authContext(3)
        // Profile 3 reads through the group's READER role but may not write.
        assertThat(reader.mayReadChats(setOf(chatId))).containsEntry(chatId, true)
        assertThatThrownBy { reader.checkWriteChat(chatId) }.isInstanceOf(NotAllowedException::class.java)
        // Passes without an exception, because profile 4 is a direct WRITER.
        authContext(4).checkWriteChat(chatId)

        // the writer is no temporary manager while a manager exists; the group, as manager, lets its members manage
        assertThat(authorizationService.filterChatIdsWithoutPermission(setOf(chatId), MANAGER)).isEmpty()
        // A WRITER may not promote itself to MANAGER while a manager exists.
        assertThatThrownBy { participants.setParticipants(chatId, mapOf(p(4) to MANAGER), authContext(4)) }
            .isInstanceOf(NotAllowedException::class.java)
        // Profile 1 drops to READER and the group becomes MANAGER. Management now comes only
        // through the group, so profile 3 passes and profile 1 is refused.
        participants.setParticipants(chatId, mapOf(p(1) to READER, p(4) to WRITER, teamAlpha to MANAGER), authContext(1))
        authContext(3).checkManageOrTempManageChat(chatId)
        assertThat(actions(2)).isEqualTo(AllowedActions(true, false, true, true, true, true))
        assertThatThrownBy { authContext(1).checkManageOrTempManageChat(chatId) }.isInstanceOf(NotAllowedException::class.java)
    }

    @Test
    fun `chat creation follows the app roles, granted to a user group or for one-on-one chats only`() {
        // Profile 5 may create one-on-one chats but not multi-user chats.
        assertThat(chats.getAppPermissions(authContext(5)).let { it.mayProfileCreateOneOnOneChat to it.mayProfileCreateMultiUserChat })
            .isEqualTo(true to false)
        val chatId = groupChat(2, mapOf(p(2) to MANAGER, p(1) to WRITER)) // the role granted to TEAM_ALPHA
        assertThat(chats.getChat(chatId, authContext(2)).id).isEqualTo(chatId)
    }

    @Test
    fun `profiles and user groups of another tenant are refused`() {
        val own = authContext(1)
        // Each id maps to whether it is readable. Profile 6 belongs to OTHER_TENANT, so it is
        // false.
        assertThat(own.mayReadProfiles(setOf(p(2), p(6)))).isEqualTo(mapOf(p(2) to true, p(6) to false))
        assertThatThrownBy { own.checkReadProfile(p(6)) }.isInstanceOf(NotAllowedException::class.java)
        // Adding a profile of another tenant fails validation rather than being refused as
        // NotAllowed.
        assertThatThrownBy { groupChat(1, mapOf(p(1) to MANAGER, p(6) to READER)) }.isInstanceOf(ValidationException::class.java)

        val other = authContext(6, OTHER_TENANT)
        assertThat(other.mayInteractWithUserGroups(setOf(teamAlpha))).containsEntry(teamAlpha, false)
        // A group from the first tenant cannot be added by a profile of OTHER_TENANT, though its
        // own tenant may interact with it.
        assertThatThrownBy { groupChat(6, mapOf(p(6) to MANAGER, teamAlpha to READER), OTHER_TENANT) }.isInstanceOf(ValidationException::class.java)
        assertThat(own.mayInteractWithUserGroups(setOf(teamAlpha))).containsEntry(teamAlpha, true)
    }

    @Test
    fun `a chat whose last manager was deleted is managed by whoever may write it`() {
        // A random id from 1000 upwards, so every run uses a fresh profile distinct from the
        // fixture profiles used here.
        val manager = 1000 + Random.nextLong(1_000_000_000)
        // The profile record sent over Kafka; only the deleted flag changes between the two sends.
        val profile = { deleted: Boolean ->
            """{"id":"PROFILE,$manager","tenantId":"TENANT,$TENANT","firstName":"Temp","lastName":"Manager","active":true,"blocked":false,"deleted":$deleted}"""
        }
        // get() waits for the send to complete. eventually then polls until the new profile is
        // readable, before the chat is created with it.
        kafka.send("just.persons", "PROFILE,$manager", profile(false)).get()
        eventually { authContext(1).checkReadProfile(p(manager)) }
        val chatId = groupChat(1, mapOf(p(manager) to MANAGER, p(1) to WRITER, p(4) to READER))
        // Once the manager is marked deleted, the chat must count as having no MANAGER.
        kafka.send("just.persons", "PROFILE,$manager", profile(true)).get()
        eventually { assertThat(authorizationService.filterChatIdsWithoutPermission(setOf(chatId), MANAGER)).containsExactly(chatId) }

        // With no manager left, WRITER profile 1 may manage temporarily and its
        // mayTemporarilyManageParticipants flag is set. READER profile 4 stays refused.
        authContext(1).checkManageOrTempManageChat(chatId)
        assertThat((chats.getChat(chatId, authContext(1)) as MultiUserChatDto).allowedActions.mayTemporarilyManageParticipants).isTrue()
        assertThatThrownBy { authContext(4).checkManageOrTempManageChat(chatId) }.isInstanceOf(NotAllowedException::class.java)
    }
}
