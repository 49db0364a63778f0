/*
 * Reads and writes chat settings per chat and profile through the repository, converting between
 * DbChatSettings rows and ChatSettings models in both directions. Profile IDs are turned into
 * canonical form before each query and rebuilt with ProfileId.fromCanonicalId when they come back
 * as map keys. The only write path is muteChat, which loads existing settings or starts from a
 * fresh ChatSettings, saves only when the muted flag changes, and queues a
 * ChatSettingsChangedEvent for after the transaction commits.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatSettings
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.getDefaultSize
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.LinkedHashSet
import java.util.Optional

@Service
class ChatSettingsService(
  private val chatSettingsRepository: ChatSettingsRepository,
  private val applicationEventPublisher: ApplicationEventPublisher,
  private val transactionUtils: TransactionUtils,
) {
  fun getSettings(
    profileId: ProfileId,
    chatIds: Set<ChatId>,
  ): Map<ChatId, ChatSettings> {
    val canonicalProfileId = profileId.toCanonicalId()
    // Raw chat ID keys from the repository map are wrapped back into ChatId, so the result holds
    // only the entries the repository returned.
    return chatSettingsRepository
      .findByProfileIdAndChatIds(
        canonicalProfileId,
        chatIds.map { it.value },
      ).entries
      .associate { (chatId, dbChatSettings) ->
        ChatId(chatId) to DbChatSettings.toChatSettings(dbChatSettings)
      }
  }

  fun getSettingsForChat(
    chatId: ChatId,
    profileIds: Set<ProfileId>,
  ): Map<ProfileId, ChatSettings> =
    chatSettingsRepository
      .findByChatIdAndProfileIds(
        chatId.value,
        profileIds.map { it.toCanonicalId() },
      ).entries
      .associate { (profileId, dbChatSettings) ->
        ProfileId.fromCanonicalId(profileId) to DbChatSettings.toChatSettings(dbChatSettings)
      }

  @Transactional
  fun muteChat(
    chatId: ChatId,
    profileId: ProfileId,
    isMuted: Boolean,
  ): ChatSettings {
    // A missing row yields a new ChatSettings built from just the chat and profile, so the first
    // change creates the row.
    val currentSettings =
      findByChatIdAndProfileId(chatId, profileId)
        .orElseGet { ChatSettings(chatId, profileId) }

    // Skipping equal values avoids both a write and a change event; for example, muting an already
    // muted chat returns the stored settings untouched.
    return if (currentSettings.muted == isMuted) {
      // Nothing to do.
      currentSettings
    } else {
      save(currentSettings.copy(muted = isMuted))
    }
  }

  fun findByProfileIdsAndChatIds(
    profileIds: Set<ProfileId>,
    chatIds: Set<ChatId>,
  ): List<ChatSettings> =
    chatSettingsRepository
      .findByProfileIdsAndChatIds(
        profileIds.map { it.toCanonicalId() },
        chatIds.mapTo(LinkedHashSet(chatIds.getDefaultSize())) { it.value },
      ).map { DbChatSettings.toChatSettings(it) }

  /**
   * Find the chat settings of a profile that were updated since the given time, plus those of the given chats.
   *
   * @param profileId The profile whose settings should be returned.
   * @param chatIds A set of chat IDs for which settings should always be returned. As the parameter will be used in a
   *   `WHERE IN` SQL clause, it must not exceed 1,000 elements.
   * @param updatedSince The time after which updated settings should be returned.
   */
  fun findUpdatedAndSpecificSettings(
    profileId: ProfileId,
    chatIds: Set<ChatId>,
    updatedSince: Instant,
  ): List<ChatSettings> {
    // The limit is checked before any query, so a set of 1,001 IDs fails with
    // IllegalArgumentException instead of reaching the database.
    require(chatIds.size <= 1000) { "Got ${chatIds.size} chat IDs, but only 1000 are allowed in a WHERE-IN-clause" }
    val canonicalProfileId = profileId.toCanonicalId()
    return chatSettingsRepository
      .findByProfileIdAndUpdatedAtGreaterThanOrChatIdIn(
        canonicalProfileId,
        updatedSince,
        chatIds.map { it.value },
      ).map { DbChatSettings.toChatSettings(it) }
  }

  private fun save(chatSettings: ChatSettings): ChatSettings {
    val settings =
      chatSettingsRepository
        .save(
          DbChatSettings.toDbChatSettings(chatSettings),
        ).let { DbChatSettings.toChatSettings(it) }
    // Deferring the event to afterCommit keeps listeners from reacting to a save that is later
    // rolled back; the event carries the IDs of the saved settings.
    transactionUtils.afterCommit {
      applicationEventPublisher.publishEvent(
        ChatSettingsChangedEvent(this, settings.chatId, settings.profileId),
      )
    }
    return settings
  }

  private fun findByChatIdAndProfileId(
    chatId: ChatId,
    profileId: ProfileId,
  ): Optional<ChatSettings> =
    chatSettingsRepository
      .findById(DbChatProfileId(chatId, profileId))
      .map {
        DbChatSettings.toChatSettings(it)
      }
}
