package de.braretix.chat

import de.braretix.chat.monitoring.UserGroupMembershipChecksumHealthIndicator
import de.braretix.chat.persistence.UserGroupMemberRepository
import de.braretix.chat.persistence.UserGroupRepository
import org.apache.kafka.clients.admin.AdminClient
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.actuate.health.Status
import org.springframework.kafka.core.KafkaAdmin

class ChatApplicationTest : ChatTestSupport() {
    @Autowired
    lateinit var healthIndicator: UserGroupMembershipChecksumHealthIndicator

    @Autowired
    lateinit var userGroupRepository: UserGroupRepository

    @Autowired
    lateinit var userGroupMemberRepository: UserGroupMemberRepository

    @Autowired
    lateinit var kafkaAdmin: KafkaAdmin

    @Test
    fun `the service starts with the stand-ins' people, groups and memberships and a synchronized checksum`() {
        assertThat(profileRepository.findAll().map { it.id }).contains("PROFILE,1", "PROFILE,6")
        eventually { assertThat(userGroupMemberRepository.count()).isGreaterThanOrEqualTo(2) }
        assertThat(userGroupRepository.findAll().map { it.name }).contains("Team Alpha")
        eventually { assertThat(healthIndicator.health().details).containsKey("Synchronized") }
        assertThat(healthIndicator.health().status).isEqualTo(Status.UP)
        AdminClient.create(kafkaAdmin.configurationProperties).use {
            assertThat(it.listTopics().names().get())
                .doesNotContain("just.connect.pubSub.operations", "just.chat-service.search.common.updateIndex")
        }
    }
}
