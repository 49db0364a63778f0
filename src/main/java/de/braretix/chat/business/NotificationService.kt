/*
 * Turns a chat-deletion event into one localized notification for the chat's participants. The
 * listener loads the deleting profile, collects participant ids and resolves the title per locale,
 * then branches on chat type to build the text. Both branches hand off to one sender that builds
 * the Notification and dispatches it through the producer, always excluding the deleter from the
 * receivers.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.TenantId
import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import org.springframework.context.event.EventListener
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class NotificationService(
  private val resourceBundle: ResourceBundleMessageSource,
  private val notificationProducer: NotificationProducer,
  private val profileService: ProfileService
) {
  private val appId = "chat"
  /**
   * Every localized map below is keyed by exactly these locales; sendNotifications reads the
   * German entry with getValue, which relies on GERMAN staying in this list.
   */
  private val locales = listOf(Locale.GERMAN, Locale.ENGLISH)

  @EventListener
  fun onChatMarkedForDeletion(event: ChatMarkedForDeletionEvent) {
    val deletedBy = profileService.getById(event.deletedBy)
    // Collapsing to a set drops duplicate participant ids, so each receiver appears once.
    val participants = event.participants.map { it.participantId }.toSet()
    val localeNotificationTitle =
      locales.associateWith {
        resourceBundle.getMessage("chat.notificationService.chatDeletedTitle", emptyArray(), it)
      }

    // A multi-user chat contributes its title to the text, while a one-on-one chat only needs its
    // tenant because its text is built from the deleter's name.
    when (val chat = event.chat) {
      is MultiUserChat ->
        multiUserChatDeleted(
          chat,
          deletedBy,
          participants,
          localeNotificationTitle
        )

      is OneOnOneChat ->
        oneOnOneChatDeleted(
          chat.tenantId,
          deletedBy,
          participants,
          localeNotificationTitle
        )
    }
  }

  private fun oneOnOneChatDeleted(
    tenantId: TenantId,
    deletedBy: Profile,
    receiverIds: Set<ParticipantId>,
    localeNotificationTitle: Map<Locale, String>
  ) {
    val localText =
      locales.associateWith {
        // Both message arguments are the deleter's full name, and that name also becomes the
        // default title.
        resourceBundle.getMessage(
          "chat.notificationService.chatDeletedText",
          arrayOf(deletedBy.fullName, deletedBy.fullName),
          it
        )
      }

    sendNotifications(
      tenantId, deletedBy.fullName, receiverIds, setOf(deletedBy.id),
      NotificationType.CONVERSATION_DELETED, localText, localeNotificationTitle
    )
  }

  private fun multiUserChatDeleted(
    chat: MultiUserChat,
    deletedBy: Profile,
    receiverIds: Set<ParticipantId>,
    localeNotificationTitle: Map<Locale, String>
  ) {
    val localText =
      locales.associateWith {
        resourceBundle.getMessage(
          "chat.notificationService.chatDeletedText",
          arrayOf(chat.title, deletedBy.fullName),
          it
        )
      }

    // The chat title is the default title, while the localized title map carries the generic
    // deletion title.
    sendNotifications(
      chat.tenantId, chat.title, receiverIds, setOf(deletedBy.id),
      NotificationType.CONVERSATION_DELETED, localText, localeNotificationTitle
    )
  }

  private fun sendNotifications(
    tenantId: TenantId, title: String,
    receiverIds: Set<ParticipantId>,
    excludedReceiverIds: Set<ParticipantId>,
    notificationType: NotificationType,
    localText: Map<Locale, String>,
    localTitle: Map<Locale, String>
  ) {
    // With no participants the method returns before building, so nothing is dispatched.
    if (receiverIds.isEmpty()) {
      return
    }

    // The German text doubles as the builder's default text, and both receiver sets are converted
    // to canonical ids.
    val notification =
      Notification
        .builder(tenantId.value, appId, title, localText.getValue(Locale.GERMAN), notificationType)
        .withLocalizedTitle(localTitle)
        .withLocalizedText(localText)
        .withReceivers(receiverIds.mapTo(mutableSetOf()) { it.toCanonicalId() })
        .withExcludedReceivers(excludedReceiverIds.mapTo(mutableSetOf()) { it.toCanonicalId() })
        .withPayload(appId)
        .build()
    notificationProducer.dispatchNotification(notification)
  }
}
