/*
 * Keeps the local profile table in step with profile records consumed from Kafka and publishes
 * change events. The batch listener loads existing profiles in one chunked lookup and rebuilds
 * each record with the stored timestamps. It saves only records that differ, each in its own
 * transaction. Saving reads the previous status first, then defers an event to commit: a deletion
 * event for DELETED profiles, otherwise an update event with old and new status.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.kafka.model.KafkaProfile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.persistence.ProfileRepository
import de.braretix.chat.persistence.model.DbProfile
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock

@Service
class ProfileService(
  private val profileRepository: ProfileRepository,
  private val transactionUtils: TransactionUtils,
  private val applicationEventPublisher: ApplicationEventPublisher,
  private val clock: Clock
) {
  @Transactional
  open fun save(profile: Profile): Profile {
    // The old status must be read before the save overwrites the row; it is null for a profile not
    // yet stored.
    val oldStatus = getCurrentStatus(profile.id)
    val savedProfile =
      DbProfile.toProfile(
        profileRepository.save(DbProfile.toDbProfile(profile))
      )
    fireUpdateEventAfterCommit(savedProfile, oldStatus)
    return savedProfile
  }

  /**
   * Ids without a stored row are simply absent from the map. Example: 2500 ids run three queries
   * of 1000, 1000 and 500.
   */
  open fun findByIds(profileIds: Set<ProfileId>): Map<ProfileId, Profile> {
    // load in batches to keep each repository query bounded
    return profileIds.map { it.toCanonicalId() }
      .chunked(1000)
      .flatMap { profileRepository.findAllById(it) }
      .map { DbProfile.toProfile(it) }
      .associateBy(Profile::id)
  }

  fun getById(id: ProfileId): Profile {
    return profileRepository.findById(id.toCanonicalId())
      .map { DbProfile.toProfile(it) }
      .orElseThrow {
        // A missing profile surfaces as NotFoundException, never as null.
        NotFoundException("User with id $id does not exist.")
      }
  }

  @KafkaListener(
    topics = [PERSONS_TOPIC],
    containerFactory = "profileConsumerFactory",
    id = "profileConsumer",
    idIsGroup = false
  )
  @Transactional
  internal open fun onProfilesUpdate(records: ConsumerRecords<String, KafkaProfile>) {
    val kafkaProfiles = records.filterAndLogDeserializationErrors().map { it.value() }

    // One lookup for the whole batch avoids a query per record.
    val currentProfiles = findByIds(kafkaProfiles.mapTo(mutableSetOf()) { it.id })
    for (kafkaProfile in kafkaProfiles) {
      try {
        val currentProfile = currentProfiles[kafkaProfile.id]
        // Reusing the stored timestamps lets an unchanged record compare equal below; a new
        // profile gets the current clock time for both.
        val createdAt = currentProfile?.createdAt ?: clock.instant()
        val updatedAt = currentProfile?.updatedAt ?: clock.instant()
        val newProfile = KafkaProfile.toProfile(kafkaProfile, createdAt, updatedAt)
        if (newProfile != currentProfile) {
          // A separate transaction per profile keeps one failing save from rolling back the others
          // in the batch.
          transactionUtils.inNewTransaction { save(newProfile) }
        }
      } catch (e: RuntimeException) {
        // A failed record is logged and skipped, so the rest of the batch is still processed.
        LOG.error("Failed to save or update profile with id = ${kafkaProfile.id}. Skip this record.", e)
      }
    }
  }

  private fun getCurrentStatus(profileId: ProfileId): ProfileStatus? {
    return profileRepository.findById(profileId.toCanonicalId())
      .map { ProfileStatus.profileStatusOf(it.active, it.blocked, it.deleted) }
      .orElse(null)
  }

  private fun fireUpdateEventAfterCommit(
    savedProfile: Profile,
    oldStatus: ProfileStatus?
  ) {
    // Publishing is handed to afterCommit, so events go out only once the save's transaction
    // commits.
    transactionUtils.afterCommit {
      applicationEventPublisher.publishEvent(
        when (savedProfile.status) {
          ProfileStatus.DELETED -> ProfileDeletedEvent(this, savedProfile.id)
          else -> ProfileUpdatedEvent(this, savedProfile.id, oldStatus, savedProfile.status)
        }
      )
    }
  }

  companion object {
    const val PERSONS_TOPIC = "just.persons"
    private val LOG = LoggerFactory.getLogger(ProfileService::class.java)
  }
}
