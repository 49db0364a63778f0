package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMemberId
import de.braretix.chat.util.mapToSet
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

/**
 * In the chunked lookups, ids with no matching rows are absent from the result map. Empty input
 * returns an empty map without querying.
 */
@Repository
interface UserGroupMemberRepository : JpaRepository<DbUserGroupMember, DbUserGroupMemberId> {
    /**
     * **Do not use this function directly. Use {@link #findUserGroupIdByProfileIds(profileIds)} instead.**
     */
    @Deprecated("Do not use this function directly. Use {@link #findUserGroupIdByProfileIds(profileIds)} instead.")
    fun findByProfileIdIn(profileIds: Set<String>): List<DbUserGroupMember>

    // queried in chunks of 1000 ids to keep the number of query parameters bounded
    @Suppress("DEPRECATION")
    fun findUserGroupIdByProfileIds(profileIds: Set<String>): Map<String, Set<String>> =
            profileIds.chunked(1000)
                    .flatMap { subIds -> findByProfileIdIn(subIds.toSet()) }
                    .groupBy { it.profileId }
                    .mapValues { (_, members) -> members.mapToSet(DbUserGroupMember::groupId) }

    /**
     * **Do not use this function directly. Use {@link #findUserGroupMembersByGroupIds(userGroupIds)} instead.**
     */
    @Deprecated("Do not use this function directly. Use {@link #findUserGroupMembersByGroupIds(userGroupIds)} instead.")
    fun findByGroupIdIn(userGroupIds: Set<String>): List<DbUserGroupMember>

    // queried in chunks of 1000 ids to keep the number of query parameters bounded
    @Suppress("DEPRECATION")
    fun findUserGroupMembersByGroupIds(userGroupIds: Iterable<String>): Map<String, Set<DbUserGroupMember>> =
            userGroupIds.chunked(1000)
                    .flatMap { subIds -> findByGroupIdIn(subIds.toSet()) }
                    .groupBy { it.groupId }
                    .mapValues { it.value.toSet() }

    /**
     * Rows are sorted by the joined "group_id@profile_id" string before aggregation, so the MD5
     * depends only on which memberships exist, not on the table's physical row order. A change to
     * any membership changes the checksum.
     */
    @Query(
            nativeQuery = true,
            value =
            """
        SELECT MD5(ARRAY_TO_STRING(ARRAY_AGG(membership),',')) AS checksum FROM (
            SELECT group_id || '@' || profile_id as membership 
            FROM user_group_member ORDER BY membership
        ) AS members
        """
    )
    /**
     * Returns null when the table is empty, because ARRAY_AGG over no rows yields NULL and MD5 of
     * NULL stays NULL.
     */
    fun getUserGroupMembershipChecksum(): String?
}
