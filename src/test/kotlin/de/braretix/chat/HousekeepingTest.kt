/*
 * Integration tests for housekeeping: the membership checksum health indicator driven by a movable
 * clock, the cleanup of removed-for-sync rows by age, and the deletion of old Kafka topics. Each
 * test removes what it added, so the shared database and broker are left as they were.
 */
package de.braretix.chat

import de.braretix.chat.business.InternalPeopleService
import de.braretix.chat.business.RemovedEntitiesForSyncCleanupService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.kafka.KafkaTopicCleanupService
import de.braretix.chat.mobile.service.MobileApplicationService.CHAT_CHANGES_MAX_AGE
import de.braretix.chat.model.ClusterPosition
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import de.braretix.chat.monitoring.UserGroupMembershipChecksumHealthIndicator
import de.braretix.chat.persistence.RemovedMessageReactionForSyncRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.persistence.model.DbRemovedMessageReactionForSync
import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.NewTopic
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.actuate.health.Status
import org.springframework.kafka.core.KafkaAdmin

class HousekeepingTest : ChatTestSupport() {
    @Autowired lateinit var internalPeopleService: InternalPeopleService
    @Autowired lateinit var userGroupService: UserGroupService
    @Autowired lateinit var cleanupService: RemovedEntitiesForSyncCleanupService
    @Autowired lateinit var removedParticipants: RemovedParticipantProfileForSyncRepository
    @Autowired lateinit var removedReactions: RemovedMessageReactionForSyncRepository
    @Autowired lateinit var topicCleanupService: KafkaTopicCleanupService
    @Autowired lateinit var kafkaAdmin: KafkaAdmin

    /**
     * Clock whose instant changes only when a test sets now; withZone ignores the zone and returns
     * the same clock.
     */
    private class MovableClock(var now: Instant) : Clock() {
        override fun instant() = now
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?) = this
    }

    /**
     * Builds an indicator with the test's clock and cluster position rather than using the
     * application's bean.
     */
    private fun indicator(clock: Clock, position: ClusterPosition) =
        UserGroupMembershipChecksumHealthIndicator(internalPeopleService, userGroupService, clock, position)

    @Test
    fun `the checksum indicator turns Not Synchronized after five minutes of mismatch, Synchronized on a match, and skips off the primary`() {
        val clock = MovableClock(Instant.now())
        val indicator = indicator(clock, ClusterPosition.PRIMARY)
        // A membership of profile 4 in a new random group, saved only through userGroupService,
        // gives the mismatch the indicator is expected to detect.
        val member = UserGroupMember(UserGroupMemberId(UserGroupId(UUID.randomUUID()), ProfileId(4)), clock.now, clock.now)
        userGroupService.saveMembers(listOf(member))
        try {
            // At the start and four minutes later the indicator still reports synchronization in
            // progress, not a failure.
            assertThat(indicator.health().details.keys).containsExactly("Synchronization in progress")
            clock.now += Duration.ofMinutes(4)
            assertThat(indicator.health().details.keys).containsExactly("Synchronization in progress")
            clock.now += Duration.ofMinutes(2) // five minutes since the mismatch was first seen
            val health = indicator.health()
            assertThat(health.status).isEqualTo(Status.DOWN)
            assertThat(health.details.keys).containsExactly("Not Synchronized")
        } finally {
            // Removes the membership even when an assertion fails, so other tests see matching
            // memberships.
            userGroupService.deleteMembers(listOf(member))
        }
        // After removal the memberships match, and the indicator is expected to return UP within
        // the retry window; the clock is not moved for this.
        eventually {
            val health = indicator.health()
            assertThat(health.status).isEqualTo(Status.UP)
            assertThat(health.details.keys).containsExactly("Synchronized")
        }
        // A SECONDARY indicator skips the check and reports only Skipped.
        assertThat(indicator(clock, ClusterPosition.SECONDARY).health().details.keys).containsExactly("Skipped")
    }

    @Test
    fun `cleanObsoleteEntries deletes removed-for-sync entries older than the changes max age and keeps newer ones`() {
        // The two dates lie one hour on either side of the cutoff, now minus CHAT_CHANGES_MAX_AGE,
        // so only the old rows are expected to be deleted.
        val old = Instant.now() - CHAT_CHANGES_MAX_AGE - Duration.ofHours(1)
        val recent = Instant.now() - CHAT_CHANGES_MAX_AGE + Duration.ofHours(1)
        // Setting createdAt before save works because onPersist only fills null timestamps.
        val participants = listOf(old, recent).map { at ->
            removedParticipants.save(DbRemovedParticipantProfileForSync(profileId = "PROFILE,4", chatId = UUID.randomUUID())
                .apply { createdAt = at; updatedAt = at }).id
        }
        // Reaction rows have a composite key, so their ids are rebuilt as DbReactionId from
        // message and profile.
        val reactions = listOf(old, recent).map { at ->
            removedReactions.save(DbRemovedMessageReactionForSync(UUID.randomUUID(), "PROFILE,4")
                .apply { createdAt = at; updatedAt = at }).let { DbReactionId(it.messageId, it.profileId) }
        }

        cleanupService.cleanObsoleteEntries()

        // findAllById returns only rows still present, so exactly the recent entry of each kind
        // must be found.
        assertThat(removedParticipants.findAllById(participants).map { it.id }).containsExactly(participants[1])
        assertThat(removedReactions.findAllById(reactions).map { DbReactionId(it.messageId, it.profileId) }).containsExactly(reactions[1])
        // Removes the recent rows; the old ones were already deleted by the cleanup.
        removedParticipants.deleteAllById(participants.drop(1))
        removedReactions.deleteAllById(reactions.drop(1))
    }

    @Test
    fun `KafkaTopicCleanupService deletes the two old topics when they exist and leaves others alone`() {
        val old = listOf("just.connect.pubSub.operations", "just.chat-service.search.common.updateIndex")
        val other = "chat-test-keep-${UUID.randomUUID()}"
        // use closes the admin client even when an assertion fails; get() waits for topic creation
        // and throws if one of the topics already exists.
        AdminClient.create(kafkaAdmin.configurationProperties).use { admin ->
            admin.createTopics((old + other).map { NewTopic(it, 1, 1) }).all().get()
            topicCleanupService.deleteOldTopics()
            // Topic deletion can take a moment to show in the listing, so the check is retried
            // until the old names are gone.
            eventually { assertThat(admin.listTopics().names().get().toList()).contains(other).doesNotContainAnyElementsOf(old) }
            admin.deleteTopics(listOf(other)).all().get()
        }
    }
}
