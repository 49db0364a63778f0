/*
 * Loads mail settings for many profiles at once, querying in chunks of at most 1,000 profile ids.
 * Returns a map keyed by profileId, and profiles without settings are missing from it.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbMailSettings
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface MailSettingsRepository : JpaRepository<DbMailSettings, String> {
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIds(profileIds)"))
    fun findAllByProfileIdIn(profileIds: Iterable<String>): List<DbMailSettings>

    fun findByProfileIds(profileIds: Iterable<String>): Map<String, DbMailSettings> =
        profileIds.chunked(1_000)
            .flatMap { findAllByProfileIdIn(it) }
            .associateBy { it.profileId }
}
