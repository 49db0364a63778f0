/*
 * Startup test: after the base class has waited for the profiles, it checks that profiles, group
 * memberships and a named group were consumed.
 */
package de.braretix.chat

import de.braretix.chat.persistence.UserGroupMemberRepository
import de.braretix.chat.persistence.UserGroupRepository
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class ChatApplicationTest : ChatTestSupport() {
    @Autowired
    lateinit var userGroupRepository: UserGroupRepository

    @Autowired
    lateinit var userGroupMemberRepository: UserGroupMemberRepository

    @Test
    fun `the service starts and consumes the stand-ins' people, groups and memberships`() {
        assertThat(profileRepository.findAll().map { it.id }).contains("PROFILE,1", "PROFILE,6")
        // Memberships may still be arriving, so this check is retried for up to 30 seconds.
        eventually { assertThat(userGroupMemberRepository.count()).isGreaterThanOrEqualTo(2) }
        assertThat(userGroupRepository.findAll().map { it.name }).contains("Team Alpha")
    }
}
