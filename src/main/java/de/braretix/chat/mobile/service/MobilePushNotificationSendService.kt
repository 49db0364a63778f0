/*
 * Queues push notifications in a repository and sends the due ones in batches on a fixed-rate
 * schedule. sendAll stamps each notification with an entry time and a scheduled time, holding
 * ApnsNewChatMessage back by 1500 ms. Each scheduled run of process loads the due entries, splits
 * them into chunks of batchSize, and passes each chunk through two mapping steps before
 * applySendResult sorts the outcomes. Successful entries are deleted, and failed ones are retried
 * with backoff until their two-hour window ends. Entries with an invalid token are deleted along
 * with that token. batchSize is state kept between runs and is taken from the last response.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.mobile.model.MobilePushNotification.ApnsNewChatMessage
import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.util.toJunoPushNotification
import de.braretix.chat.mobile.util.toPushNotificationResults
import de.braretix.chat.util.nextExponentialBackoff
import de.braretix.chat.util.scheduleAtFixedRateAndSkipMissed
import de.braretix.pushnotification.client.model.PushNotificationResult
import de.braretix.pushnotification.client.model.PushNotificationResults
import java.time.Clock
import java.time.Duration
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.scheduling.TaskScheduler

class MobilePushNotificationSendService(
  private val mobilePushTokenService: MobilePushTokenService,
  private val chatReadDateService: ChatReadDateService,
  private val junoClient: JunoRestClientService,
  taskScheduler: TaskScheduler,
  private val repository: MobileScheduledPushNotificationRepository,
  private val clock: Clock,
) {
  /**
   * Starts at 50; applySendResult overwrites it after each batch, so later runs chunk by whatever
   * count the remote side last reported.
   */
  private var batchSize: Int = 50

  init {
    // The scheduler calls process every 1700 ms (PROCESS_RATE).
    scheduleAtFixedRateAndSkipMissed(taskScheduler, PROCESS_RATE, ::process)
  }

  fun sendAll(pushNotifications: List<MobilePushNotification>) {
    // One instant for the whole call, so every entry saved here gets the same entry time.
    val now = clock.instant()

    repository.saveAll(
        pushNotifications.map { it.schedule(now) }
    )
  }

  /**
   * Processes push notifications to send.
   *
   * @return whether more push notifications to send are left
   */
  private fun process(): Boolean {
    val now = clock.instant()

    // List operations are eager here: all chunks go through both mapping steps before any forEach
    // call runs. A batchSize change therefore only takes effect on the next run. For example, 120
    // due entries with batchSize 50 give chunks of 50, 50 and 20.
    repository.findDue(now)
        .chunked(batchSize)
        .map(MobilePushNotificationSendServiceProcessClosure(this))
        .map(MobilePushNotificationSendServiceProcessClosure2(this))
        .forEach(::applySendResult)

    // Checked after all results are applied, so rescheduled retries count as entries left.
    return !repository.isEmpty()
  }

  /**
   * Transforms already read [ApnsNewChatMessage] push notifications into
   * [MobilePushNotification.ChatUpdate] push notifications.
   */
  internal fun prepareApnsPushNotifications(
      scheduledPushes: List<MobileScheduledPushNotification>
  ): List<MobileScheduledPushNotification> {
    // Maps the id of each ApnsNewChatMessage whose chat is already read to a ChatUpdate
    // replacement.
    val preparedApnsPushNotifications =
        scheduledPushes
            .mapNotNull { scheduledPush ->
              val pushNotification = scheduledPush.pushNotification

              if (pushNotification is ApnsNewChatMessage)
                  pushNotification
              else
                  null
            }
            .filterAlreadyRead()
            .associate { push -> push.id to push.toChatUpdate() }

    // Keeps the input order and size; only entries whose id was mapped above are swapped.
    return scheduledPushes.map { scheduledPush ->
      val preparedPushNotification = preparedApnsPushNotifications[scheduledPush.id]

      if (preparedPushNotification == null)
          scheduledPush
      else
          scheduledPush.withPushNotification(preparedPushNotification)
    }
  }

  private fun List<ApnsNewChatMessage>.filterAlreadyRead(): List<ApnsNewChatMessage> {
    // One lookup covers the distinct chat profile ids. A profile with no read date falls back to
    // EPOCH, so its messages count as unread. getValue is needed because only it applies the
    // default.
    val chatReadDates =
        chatReadDateService
            .getChatReadDates(mapTo(mutableSetOf(), ApnsNewChatMessage::chatProfileId))
            .withDefault { Instant.EPOCH }

    return filter { pushNotification ->
      pushNotification.chatMessageDate <= chatReadDates.getValue(pushNotification.chatProfileId)
    }
  }

  /** Sends a batch and returns the results. */
  internal fun sendPushNotifications(
      scheduledPushes: List<MobileScheduledPushNotification>
  ): SendResult {
    val junoPushNotifications =
        scheduledPushes.map { it.pushNotification.toJunoPushNotification() }

    // Wall-clock start time, used only for the duration in the error log.
    val junoSendStartTimeMs = System.currentTimeMillis()

    // Any exception from the client is logged and turned into ERROR for every id in the batch. The
    // whole batch then takes the retry path instead of the exception escaping into the scheduled
    // run.
    val results =
        runCatching { junoClient.sendPushNotifications(junoPushNotifications) }
            .onFailure { error ->
              logJunoClientErrors(
                  error,
                  scheduledPushes,
                  durationMs = System.currentTimeMillis() - junoSendStartTimeMs,
              )
            }
            .getOrElse {
              scheduledPushes.toIds().toPushNotificationResults(PushNotificationResult.ERROR)
            }

    return results.toSendResult(scheduledPushes)
  }

  private fun logJunoClientErrors(
      error: Throwable,
      scheduledPushes: List<MobileScheduledPushNotification>,
      durationMs: Long,
  ) = LOG.error(
      "Error while sending ${scheduledPushes.size} push notifications to juno " +
          "(after ${durationMs}ms)",
      error,
  )

  private fun applySendResult(result: SendResult) {
    repository.deleteAll(result.successfulScheduledPushes.toIds())

    // Failed entries are split by the two-hour TTL check.
    val (failedScheduledPushesToRetry, failedScheduledPushesToAbandon) =
        result.failedScheduledPushes.partition(::shouldRetry)

    repository.deleteAll(failedScheduledPushesToAbandon.toIds())
    repository.saveAll(failedScheduledPushesToRetry.map(::scheduleRetry))

    // Invalid-token entries are removed without retry, and their token ids are passed on for
    // deletion as a set, so duplicates collapse.
    repository.deleteAll(result.invalidScheduledPushes.toIds())
    mobilePushTokenService.deletePushTokens(
        result.invalidScheduledPushes.mapTo(mutableSetOf()) { it.pushTokenId }
    )

    batchSize = result.nextBatchSize
  }

  internal data class SendResult(
      val successfulScheduledPushes: List<MobileScheduledPushNotification>,
      val failedScheduledPushes: List<MobileScheduledPushNotification>,
      val invalidScheduledPushes: List<MobileScheduledPushNotification>,
      val skippedScheduledPushes: List<MobileScheduledPushNotification>,
      val nextBatchSize: Int,
  )

  companion object {
    private val LOG = LoggerFactory.getLogger(MobilePushNotificationSendService::class.java)

    private val LOUD_APNS_DELAY = Duration.ofMillis(1500)
    /**
     * 1500 ms + 200 ms = 1700 ms.
     */
    private val PROCESS_RATE = LOUD_APNS_DELAY + Duration.ofMillis(200)

    private val SCHEDULED_PUSH_TTL = Duration.ofHours(2)

    /**
     * Retries while the scheduled time is before entry time plus two hours. An entry first queued
     * at t and now scheduled at t+1h59m is retried; one scheduled at t+2h is abandoned.
     */
    private fun shouldRetry(scheduledPush: MobileScheduledPushNotification): Boolean =
      scheduledPush.entryTime + SCHEDULED_PUSH_TTL > scheduledPush.scheduledTime

    private fun scheduleRetry(
        scheduledPush: MobileScheduledPushNotification
    ): MobileScheduledPushNotification =
        scheduledPush.retry(scheduledPush.nextScheduledTime)

    /**
     * Backoff is added to the previous scheduled time, not to the current time.
     */
    private val MobileScheduledPushNotification.nextScheduledTime: Instant
      get() = scheduledTime + nextExponentialBackoff(retryCount, 2.0, 30000L)

    private fun MobilePushNotification.schedule(
        now: Instant,
    ): MobileScheduledPushNotification {
      val scheduledTime =
          if (this is ApnsNewChatMessage) {
            // New-message APNS pushes wait 1500 ms, giving prepareApnsPushNotifications a chance
            // to find them already read.
            now + LOUD_APNS_DELAY
          } else {
            now
          }

      return MobileScheduledPushNotification(
          this,
          now,
          scheduledTime,
      )
    }

    private fun List<MobileScheduledPushNotification>.toIds(): List<MobilePushNotification.Id> =
      map { it.id }

    private fun PushNotificationResults.toSendResult(
        sentScheduledPushes: List<MobileScheduledPushNotification>
    ): SendResult {
      // Looks up each entry by its encoded id. An id missing from the results is grouped under
      // null and ends up in none of the SendResult lists.
      val scheduledPushesByResult = sentScheduledPushes.groupBy { notificationResults[it.id.encoded] }

      // nextBatchSize comes from the response's maxNotificationCountPerRequest.
      return SendResult(
          scheduledPushesByResult[PushNotificationResult.SUCCESSFUL].orEmpty(),
          scheduledPushesByResult[PushNotificationResult.ERROR].orEmpty(),
          scheduledPushesByResult[PushNotificationResult.INVALID_TOKEN].orEmpty(),
          scheduledPushesByResult[PushNotificationResult.SKIPPED].orEmpty(),
          maxNotificationCountPerRequest,
      )
    }
  }
}
