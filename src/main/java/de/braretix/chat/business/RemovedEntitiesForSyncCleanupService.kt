/*
 * Once a day, deletes the stored records of removed participant profiles and removed message
 * reactions that are older than MobileApplicationService.CHAT_CHANGES_MAX_AGE. Both deletes use
 * one cutoff and run in one transaction, and each count is logged.
 */
package de.braretix.chat.business

import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.persistence.RemovedMessageReactionForSyncRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock

@Service
class RemovedEntitiesForSyncCleanupService(
    private val removedParticipantProfileRepository: RemovedParticipantProfileForSyncRepository,
    private val removedMessageReactionForSyncRepository: RemovedMessageReactionForSyncRepository,
    private val clock: Clock,
) {

    @Scheduled(cron = "0 10 20 * * *")
    @Transactional
    fun cleanObsoleteEntries() {
        // The cutoff is taken once from the injected Clock so both repositories use the same
        // instant; only rows strictly earlier than it are deleted.
        val deleteBeforeDate = clock.instant().minus(MobileApplicationService.CHAT_CHANGES_MAX_AGE)
        LOG.info("Start deleting removed participant profile and message reaction entries from before $deleteBeforeDate")
        val deletedRemovedParticipants = removedParticipantProfileRepository.deleteByCreatedAtLessThan(deleteBeforeDate)
        // Reactions are aged by their update time, whereas participant profiles are aged by their
        // creation time.
        val deletedRemovedReactions =
            removedMessageReactionForSyncRepository.deleteByUpdatedAtLessThan(deleteBeforeDate)
        LOG.info("Deleted $deletedRemovedParticipants removed participant profile and $deletedRemovedReactions removed message reaction entries")
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(RemovedEntitiesForSyncCleanupService::class.java)
    }
}
