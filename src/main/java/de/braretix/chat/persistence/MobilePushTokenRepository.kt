/*
 * Looks up and deletes mobile push tokens by profile, querying in chunks of at most 1,000 profile
 * ids.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbMobilePushToken
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface MobilePushTokenRepository : JpaRepository<DbMobilePushToken, DbMobilePushToken.Id> {
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIds(profileIds)"))
    fun findAllByProfileIdIn(profileIds: Iterable<String>): List<DbMobilePushToken>

    /**
     * groupBy keeps every token, so each profile maps to a list of its tokens. Profiles with no
     * tokens get no entry.
     */
    fun findByProfileIds(profileIds: Iterable<String>) =
        profileIds.chunked(1_000)
            .flatMap { findAllByProfileIdIn(it) }
            .groupBy { it.profileId }

    fun deleteByProfileId(profileId: String)
}
