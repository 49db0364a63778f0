/*
 * Keeps user groups and their memberships in the database in step with two Kafka topics, and
 * answers lookups of groups, members and the groups a profile belongs to. Group records are saved,
 * or deleted when the record value is null. Membership records are keyed by group and profile,
 * deduplicated per batch and split into additions and removals. Group deletions and member changes
 * publish Spring application events only after the transaction commits, and member changes also
 * clear the cached group ids of each affected profile at that point.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.business.model.event.UserGroupDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersAddedEvent
import de.braretix.chat.business.model.event.UserGroupMembersRemovedEvent
import de.braretix.chat.cache.CachedResults
import de.braretix.chat.kafka.model.KafkaUserGroup
import de.braretix.chat.kafka.model.KafkaUserGroup.Companion.toUserGroup
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import de.braretix.chat.persistence.UserGroupMemberRepository
import de.braretix.chat.persistence.UserGroupRepository
import de.braretix.chat.persistence.model.DbUserGroup.Companion.toDbUserGroup
import de.braretix.chat.persistence.model.DbUserGroup.Companion.toUserGroup
import de.braretix.chat.persistence.model.DbUserGroupMember.Companion.toDbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMember.Companion.toUserGroupMember
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.filterAndLogDeserializationErrors
import de.braretix.chat.util.mapToSet

import java.time.Clock

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserGroupService(
    private val userGroupRepository: UserGroupRepository,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    private val transactionUtils: TransactionUtils,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val clock: Clock,
    cacheService: CacheService,
) {
    companion object {
        const val USER_GROUP_TOPIC = "just.people.userGroup"
        const val USER_GROUP_MEMBERS_TOPIC = "just.people.userGroupMembers"

        private val LOG = LoggerFactory.getLogger(UserGroupService::class.java)
    }

    /**
     * Maps a canonical profile id to the canonical ids of its groups, loaded through the closure
     * from the member repository; saveMembers and deleteMembers invalidate the entries of affected
     * profiles after commit.
     */
    private val userGroupIdsByProfileIdCache: CachedResults<String, Set<String>> = cacheService.createCache(
        "UserGroupIdsByProfileIdCache",
        UserGroupServiceUserGroupIdsByProfileIdCacheClosure(userGroupMemberRepository),
    )


    @Transactional
    fun save(group: UserGroup): UserGroup {
        val dbUserGroup = userGroupRepository.save(group.toDbUserGroup())
        return dbUserGroup.toUserGroup()
    }

    @Transactional
    fun deleteById(groupId: UserGroupId) {
        // The members are read and converted before the group row is deleted so the deletion event
        // can still carry them; a group with no member entry yields an empty set.
        val userGroupMembers = userGroupMemberRepository
            .findUserGroupMembersByGroupIds(setOf(groupId.toCanonicalId()))[groupId.toCanonicalId()] ?: emptySet()
        val domainUserGroupMembers = userGroupMembers.mapToSet {
            it.toUserGroupMember()
        }
        userGroupRepository.deleteById(groupId.toCanonicalId())
        // Publishing inside afterCommit means listeners only hear of deletions that were
        // committed; a rollback publishes nothing.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                UserGroupDeletedEvent(this, groupId, domainUserGroupMembers)
            )
        }
    }

    @Transactional
    fun saveMembers(members: List<UserGroupMember>) {
        userGroupMemberRepository.saveAll(members.map { it.toDbUserGroupMember() })
        transactionUtils.afterCommit {
            // Invalidating after commit means a later cache load reads the committed membership
            // rows rather than the old ones.
            val profileIds = members.mapToSet {it.profileId.toCanonicalId()}
            userGroupIdsByProfileIdCache.invalidateKeys(profileIds)
            applicationEventPublisher.publishEvent(UserGroupMembersAddedEvent(this, members))
        }
    }

    @Transactional
    fun deleteMembers(members: List<UserGroupMember>) {
        // The converted members are handed to deleteAll, so only the rows matching these members
        // are removed, not the whole group.
        userGroupMemberRepository.deleteAll(members.map { it.toDbUserGroupMember() })
        transactionUtils.afterCommit {
            val profileIds = members.mapToSet {it.profileId.toCanonicalId()}
            userGroupIdsByProfileIdCache.invalidateKeys(profileIds)
            applicationEventPublisher.publishEvent(UserGroupMembersRemovedEvent(this, members))
        }
    }

    /**
     * Both calls go through this, not through the Spring proxy, so they join the transaction
     * opened here and their after-commit work runs once it commits; empty lists are skipped so no
     * empty event is published.
     */
    @Transactional
    fun updateMembers(membersToSave: List<UserGroupMember>, membersToDelete: List<UserGroupMember>) {
        if (membersToSave.isNotEmpty())
            saveMembers(membersToSave)
        if (membersToDelete.isNotEmpty())
            deleteMembers(membersToDelete)
    }

    /**
     * Ids the repository does not find are simply absent from the result map, which is keyed by
     * each loaded group's own id.
     */
    fun findByIds(userGroupIds: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        userGroupRepository.findAllById(userGroupIds.map(UserGroupId::toCanonicalId)).map { it.toUserGroup() }
            .associateBy { it.id }

    /**
     * A profile with no cached or loaded entry gets an empty set instead of null.
     */
    fun getUserGroupIdsByProfileId(profileId: ProfileId) =
        userGroupIdsByProfileIdCache.get(profileId.toCanonicalId()).orEmpty()
        .mapToSet {
            UserGroupId.fromCanonicalId(it)
        }


    /**
     * The result keys come from the repository's map, so requested groups without an entry there
     * do not appear.
     */
    fun getMemberProfileIds(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Set<ProfileId>> =
        userGroupMemberRepository.findUserGroupMembersByGroupIds(userGroupIds.map(UserGroupId::toCanonicalId))
            .mapKeys { (groupId, _) -> UserGroupId.fromCanonicalId(groupId) }
            .mapValues { (_, members) ->
                members.mapToSet {
                    ProfileId.fromCanonicalId(it.profileId)
                }
            }

    /**
     * Returns the tenant's group flagged as holding all tenant users, or null when none exists.
     */
    fun findAllUsersGroup(tenantId: TenantId): UserGroup? =
        userGroupRepository.findOneByTenantIdAndIsAllTenantUsersGroupTrue(tenantId.value)?.toUserGroup()

    /**
     * A null checksum from the repository is returned as an empty string so the result is never
     * null.
     */
    fun getUserGroupMembershipChecksum() =
        userGroupMemberRepository.getUserGroupMembershipChecksum() ?: ""

    @KafkaListener(
        id = "userGroupConsumer",
        containerFactory = "userGroupConsumerFactory",
        topics = [USER_GROUP_TOPIC],
        idIsGroup = false,
    )
    internal fun onUserGroupsUpdated(records: ConsumerRecords<String, KafkaUserGroup>) {
        // Each record is handled on its own: a null value is treated as a deletion of the keyed
        // group, and a failing record is logged and skipped so the rest of the batch still runs.
        records.filterAndLogDeserializationErrors().forEach { record ->
            try {
                if (record.value() == null) {
                    deleteById(UserGroupId.fromCanonicalId(record.key()))
                    return@forEach
                }
                val userGroup = record.value().toUserGroup(clock)
                save(userGroup)
            } catch (e: IllegalArgumentException) {
                LOG.error("Failed to update user group - record was '${record.key()} -> ${record.value()}'. Skipping...", e)
            } catch (e: EmptyResultDataAccessException) {
                // Raised when the group to delete is not in the database.
                LOG.error("UserGroup does not exist - record was '${record.key()}'. Skipping...", e)
            }
        }
    }

    @KafkaListener(
        id = "userGroupMembersConsumer",
        containerFactory = "userGroupMembersConsumerFactory",
        topics = [USER_GROUP_MEMBERS_TOPIC],
        idIsGroup = false,
    )
    internal fun onUserGroupMembersUpdate(records: ConsumerRecords<String, String?>) {
        // associateBy keeps the last record per member id, so in a batch holding "g1@p1" = true
        // followed by "g1@p1" = false only the removal is applied.
        val parsedRecords = records.filterAndLogDeserializationErrors()
            .mapNotNull { parseToUserGroupMemberRecord(it, clock) }
            .associateBy(ParsedUserGroupMemberRecord::getId)
            .values
        val (membersToSave, membersToDelete) = parsedRecords.partition { it.isMember }
        updateMembers(membersToSave.map { it.userGroupMember }, membersToDelete.map { it.userGroupMember })
    }

    /**
     * isMember false marks the member for deletion rather than saving.
     */
    private data class ParsedUserGroupMemberRecord(val userGroupMember: UserGroupMember, val isMember: Boolean) {
        fun getId() = userGroupMember.id
    }

    // Record keys have the form "<groupId>@<profileId>"
    private fun parseToUserGroupMemberRecord(consumerRecord: ConsumerRecord<String, String?>, clock: Clock): ParsedUserGroupMemberRecord? = try {
        val key = consumerRecord.key()!!
        // The key is split at its first '@': "g1@p1" gives group id "g1" and profile id "p1"; keys
        // without '@' are logged and dropped.
        if (key.indexOf('@') != -1) {
            val groupId = UserGroupId.fromCanonicalId(key.substring(0, key.indexOf('@')))
            val profileId = ProfileId.fromCanonicalId(key.substring(key.indexOf('@') + 1))
            // Only a value equal to "true", ignoring case, counts as membership; any other text or
            // a null value becomes a removal.
            val isMember = consumerRecord.value()?.toBoolean() ?: false
            ParsedUserGroupMemberRecord(userGroupMemberOf(groupId, profileId, clock), isMember)
        } else {
            LOG.warn("Skip record with key '$key'. Might be legacy key format.")
            null
        }
    } catch (e: IllegalArgumentException) {
        // Id parsing failures land here, and the record is dropped while the batch continues.
        LOG.error("Failed to update user group membership - record was '${consumerRecord.key()} -> ${consumerRecord.value()}'. Skipping...", e)
        null
    }

    /**
     * Both timestamps come from the injected clock at the moment the record is parsed.
     */
    private fun userGroupMemberOf(groupId: UserGroupId, profileId: ProfileId, clock: Clock): UserGroupMember =
        UserGroupMember(UserGroupMemberId(groupId, profileId), clock.instant(), clock.instant())
}
