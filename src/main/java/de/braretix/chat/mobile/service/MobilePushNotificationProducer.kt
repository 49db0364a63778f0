/*
 * Turns chat domain events into mobile push notifications, one for each registered push token of
 * the affected profiles. Most events produce a bare chat-update signal. A new user message
 * produces full new-message notifications, except on tokens that only need an update. Every path
 * runs the same way: resolve the profile ids, look up their push tokens, build one notification
 * per token according to its platform, then pass the list to send(). send() splits the list
 * between the APNS and FCM send services. For a new message, a NewChatMessageContext is built once
 * per event, so the per-token step only reads prepared maps.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.business.ChatReadDateService.Companion.toUnreadChatCounts
import de.braretix.chat.business.ChatReadDateService.Companion.toUnreadMessageCounts
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ChatSettingsService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.Profile.Companion.getStatusDependentImageUrl
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserChatUnreadCount
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.teaserMessage
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.mobile.model.MobileChatType.Companion.toMobileChatType
import de.braretix.chat.mobile.model.MobileImageId.Companion.toMobileImageId
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.mobile.util.MobilePushEncryption
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.concat
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.flattenValuesToSet
import de.braretix.chat.util.toCoercedInt

import org.springframework.context.event.EventListener
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service

/**
 * Both send services have the same type. Which one handles APNS and which handles FCM depends only
 * on constructor wiring. send() routes each notification by its subtype to the matching service.
 */
@Service
class MobilePushNotificationProducer(
    private val mobileApnsSendService: MobilePushNotificationSendService,
    private val mobileFcmSendService: MobilePushNotificationSendService,
    private val mobilePushTokenService: MobilePushTokenService,
    private val chatService: ChatService,
    private val profileService: ProfileService,
    private val chatParticipantService: ChatParticipantService,
    private val chatSettingsService: ChatSettingsService,
    private val chatReadDateService: ChatReadDateService,
    private val internalNotificationService: InternalNotificationService,
    private val authorizationService: AuthorizationService,
    private val mobilePushEncryption: MobilePushEncryption,
    private val resourceBundle: ResourceBundleMessageSource,
) {
    /**
     * The when is an expression with no else branch, so it must cover every message subtype. Only
     * a UserMessage produces new-message notifications. System and deleted messages just tell
     * every participant's devices that the chat changed.
     */
    @EventListener
    fun onChatMessageCreatedEvent(event: ChatMessageCreatedEvent) {
        send(
            when (val message = event.chatMessage) {
                is UserMessage -> createAllForNewChatMessage(message)
                is SystemMessage, is DeletedMessage -> createAllForChatUpdate(message.chatId)
            },
        )
    }

    @EventListener
    fun onChatMessageDeletedEvent(event: ChatMessageDeletedEvent) {
        send(createAllForChatUpdate(event.chat.id))
    }

    @EventListener
    fun onUserMessageUpdatedEvent(event: UserMessageUpdatedEvent) {
        send(createAllForChatUpdate(event.chatId))
    }

    @EventListener
    fun onChatParticipantsChangedEvent(event: ChatParticipantsChangedEvent) {
        val chatId = event.chatId
        // Removed profiles are included in the affected set. They still get a chat update even
        // though they are no longer among the chat's participants.
        val affectedProfileIds = concat(
            event.effectiveProfileIdsAdded,
            event.effectiveProfileIdsRemoved,
            event.effectiveProfileIdsUpdated,
        )

        send(createAllForChatUpdate(chatId, affectedProfileIds))
    }

    @EventListener
    fun onChatCreatedEvent(event: ChatCreatedEvent) {
        send(createAllForChatUpdate(event.chat.id))
    }

    @EventListener
    fun onChatUpdatedEvent(event: ChatUpdatedEvent) {
        send(createAllForChatUpdate(event.chatId))
    }

    @EventListener
    fun onChatSettingsChangedEvent(event: ChatSettingsChangedEvent) {
        // Settings, read and unread changes affect only one profile. Only that profile's devices
        // are notified, not the other participants.
        send(createAllForChatUpdate(event.chatId, setOf(event.profileId)))
    }

    /**
     * Marking a chat read changes only this profile's unread state, so other participants receive
     * nothing.
     */
    @EventListener
    fun onChatMarkedAsReadEvent(event: ChatMarkedAsReadEvent) {
        send(createAllForChatUpdate(event.chatId, setOf(event.profileId)))
    }

    @EventListener
    fun onChatMarkedAsUnreadEvent(event: ChatMarkedAsUnreadEvent) {
        send(createAllForChatUpdate(event.chatId, setOf(event.profileId)))
    }

    /**
     * An empty list makes groupBy return an empty map, so no send service is called. Example:
     * three Apns and two Fcm notifications lead to two sendAll calls, one with three items and one
     * with two.
     */
    private fun send(pushNotifications: List<MobilePushNotification>) {
        // Group by the send service responsible for APNS or FCM
        val destination = pushNotifications.groupBy {
            when (it) {
                is MobilePushNotification.Apns -> mobileApnsSendService
                is MobilePushNotification.Fcm -> mobileFcmSendService
            }
        }

        // Hand each group to its send service at once
        destination.forEach { (sendService, notifications) ->
            sendService.sendAll(notifications)
        }
    }

    /**
     * A null affectedProfileIds means everyone in the chat. An explicit set, even an empty one, is
     * used as given and is not replaced by the participant list.
     */
    private fun createAllForChatUpdate(
        updatedChatId: ChatId,
        affectedProfileIds: Set<ProfileId>? = null,
    ): List<MobilePushNotification> {
        // Flattening into a set merges the per-participant id sets. A profile listed under several
        // participants is therefore looked up only once.
        val profileIds = affectedProfileIds ?: getProfileIdsOfParticipants(updatedChatId).flattenValuesToSet()

        // Notifications are made per token rather than per profile. A profile with two registered
        // devices gets two notifications.
        return mobilePushTokenService.findByProfileIds(profileIds)
            .flattenValues()
            .map { createForChatUpdate(it) }
    }

    private fun createAllForNewChatMessage(newMessage: UserMessage): List<MobilePushNotification> {
        // The participant map is fetched once and serves two purposes: the token lookup here and
        // the writer-permission check inside the context.
        val profileIdsOfParticipants = getProfileIdsOfParticipants(newMessage.chatId)
        val allProfileIds = profileIdsOfParticipants.flattenValuesToSet()
        val pushTokens = mobilePushTokenService.findByProfileIds(allProfileIds)

        val context = buildNewChatMessageContext(newMessage, pushTokens, profileIdsOfParticipants)

        // The decision is made per token. The same user can get a full notification on Android
        // while an iOS device with silenced alerts gets only a chat update.
        return pushTokens
            .flattenValues()
            .map { pushToken ->
                if (requiresOnlyChatUpdate(pushToken, context)) {
                    // Only a chat update for the author, muted chats or silenced iOS alerts
                    createForChatUpdate(pushToken)
                } else {
                    createForNewChatMessage(pushToken, context)
                }
            }
    }

    private fun getProfileIdsOfParticipants(updatedChatId: ChatId): Map<ChatParticipant, Set<ProfileId>> {
        return chatParticipantService.getProfileIdsOfParticipants(updatedChatId)
    }

    /**
     * A chat update carries only the token and tenant, with no message content or counts.
     */
    private fun createForChatUpdate(pushToken: MobilePushToken): MobilePushNotification.ChatUpdate {
        return when (pushToken.mobilePlatform) {
            MobilePlatform.ANDROID -> MobilePushNotification.FcmChatUpdate(
                token = MobilePushNotification.Token(pushToken.token),
                tenantId = pushToken.tenantId,
            )

            MobilePlatform.IOS -> MobilePushNotification.ApnsChatUpdate(
                token = MobilePushNotification.Token(pushToken.token),
                tenantId = pushToken.tenantId,
            )
        }
    }

    /**
     * Android notifications carry the token, tenant and two unread counts. iOS notifications carry
     * the full payload built in createForNewChatMessageApns.
     */
    private fun createForNewChatMessage(
        pushToken: MobilePushToken,
        context: NewChatMessageContext,
    ): MobilePushNotification.NewChatMessage {
        return when (pushToken.mobilePlatform) {
            MobilePlatform.ANDROID -> MobilePushNotification.FcmNewChatMessage(
                token = MobilePushNotification.Token(pushToken.token),
                tenantId = pushToken.tenantId,
                unreadMessageCount = context.androidUnreadMessageCount(pushToken.userId),
                unreadChatCount = context.androidUnreadChatCount(pushToken.userId),
            )

            MobilePlatform.IOS -> createForNewChatMessageApns(pushToken, context)
        }
    }

    private fun createForNewChatMessageApns(
        pushToken: MobilePushToken,
        context: NewChatMessageContext,
    ): MobilePushNotification.ApnsNewChatMessage {
        // Content is encrypted only when the token has a public key; otherwise encryptedContent
        // stays null. The encrypted content holds the author's name, the group title (null for
        // one-on-one chats) and a markdown teaser of the message.
        val encryptedContent = pushToken.publicKey?.let {
            mobilePushEncryption.encryptContent(
                context.author.fullName,
                context.chat.multiUserChatTitleOrNull(),
                context.message.teaserMessage(withMarkdown = true),
                it,
                pushToken.userId,
            )
        }

        return MobilePushNotification.ApnsNewChatMessage(
            token = MobilePushNotification.Token(pushToken.token),
            tenantId = pushToken.tenantId,
            userId = pushToken.userId,
            authorUserId = context.author.id,
            authorImageId = context.author.getStatusDependentImageUrl().toMobileImageId(),
            chatId = context.message.chatId,
            chatType = context.chat.toMobileChatType(),
            chatMessageId = context.message.id,
            chatMessageDate = context.message.createdAt,
            title = resourceBundle.getMessage("chat.mobile.push.newMessage.defaultTitle", null, pushToken.locale),
            body = resourceBundle.getMessage("chat.mobile.push.newMessage.defaultBody", null, pushToken.locale),
            encryptedContent = encryptedContent,
            unreadMessageCount = context.iosUnreadMessageCount(pushToken.userId),
            isPostMessageAllowed = context.isPostMessageAllowed.getValue(pushToken.userId),
            unreadSocialNotificationCount = context.iosUnreadSocialNotificationCount(pushToken.userId),
        )
    }

    /**
     * The token gets only a chat update in three cases: the message author's own devices, a chat
     * the user has muted, or an iOS token with silenced alerts. Example: an Android token with
     * iosSilenceAlerts set still gets a full notification, because that flag is checked only on
     * iOS.
     */
    private fun requiresOnlyChatUpdate(
        pushToken: MobilePushToken,
        context: NewChatMessageContext,
    ): Boolean {
        val userId = pushToken.userId

        val isAuthor = context.author.id == userId
        // A profile with no settings entry counts as not muted.
        val isChatMuted = context.chatSettings[userId]?.muted ?: false
        val isSilenceIosAlerts = pushToken.mobilePlatform == MobilePlatform.IOS && pushToken.iosSilenceAlerts

        return isAuthor || isChatMuted || isSilenceIosAlerts
    }

    private fun buildNewChatMessageContext(
        message: UserMessage,
        pushTokens: Map<ProfileId, List<MobilePushToken>>,
        profileIdsOfParticipants: Map<ChatParticipant, Set<ProfileId>>,
    ): NewChatMessageContext {
        // Only profiles that have at least one token are keys here. Unread counts and chat
        // settings are therefore queried only for users who can actually receive a notification.
        val allProfileIds = pushTokens.keys
        // Social notification counts appear only in the iOS payload. They are fetched just for
        // profiles with at least one iOS token.
        val iosProfileIds = pushTokens
            .filter { it.value.any { token -> token.mobilePlatform == MobilePlatform.IOS } }
            .keys
        val unreadCounts = chatReadDateService.getUnreadCountsForUsers(allProfileIds)
        val iosUnreadSocialNotificationCounts = internalNotificationService.getUnreadSocialNotificationCounts(iosProfileIds)

        // The chat, the author profile and the settings are each loaded once per message and
        // shared by every token.
        return NewChatMessageContext(
            message,
            chatService.getById(message.chatId),
            profileService.getById(message.author),
            chatSettingsService.getSettingsForChat(message.chatId, allProfileIds),
            authorizationService.havePermission(profileIdsOfParticipants, PermissionType.WRITER),
            unreadCounts,
            iosUnreadSocialNotificationCounts,
        )
    }

    /**
     * The context lives for a single createAllForNewChatMessage call. The lazy maps are computed
     * at most once, and only when some token reads them. LazyThreadSafetyMode.NONE skips
     * synchronization, so the context must not be shared across threads. For example, if every
     * token is iOS, the two Android maps are never built.
     */
    private class NewChatMessageContext(
        val message: UserMessage,
        val chat: Chat,
        val author: Profile,
        val chatSettings: Map<ProfileId, ChatSettings>,
        val isPostMessageAllowed: Map<ProfileId, Boolean>,
        private val unreadCounts: Map<ProfileId, List<UserChatUnreadCount>>,
        private val iosUnreadSocialNotificationCounts: Map<ProfileId, Int>,
    ) {
        /**
         * The Android and iOS counts are built from the same raw unread data, differing only in
         * the flag passed to the conversion.
         */
        private val androidUnreadChatCounts: Map<ProfileId, Long> by lazy(LazyThreadSafetyMode.NONE) {
            unreadCounts.toUnreadChatCounts(false)
        }

        private val androidUnreadMessageCounts: Map<ProfileId, Long> by lazy(LazyThreadSafetyMode.NONE) {
            unreadCounts.toUnreadMessageCounts(false)
        }

        private val iosUnreadMessageCounts: Map<ProfileId, Long> by lazy(LazyThreadSafetyMode.NONE) {
            unreadCounts.toUnreadMessageCounts(true)
        }

        fun androidUnreadMessageCount(userId: ProfileId) = androidUnreadMessageCounts.getAsInt(userId)

        fun androidUnreadChatCount(userId: ProfileId) = androidUnreadChatCounts.getAsInt(userId)

        fun iosUnreadMessageCount(userId: ProfileId) = iosUnreadMessageCounts.getAsInt(userId)

        /**
         * A profile missing from the social notification counts gets 0.
         */
        fun iosUnreadSocialNotificationCount(userId: ProfileId) = iosUnreadSocialNotificationCounts[userId] ?: 0

        /**
         * A profile missing from the map counts as 0L. The Long value is then converted to Int
         * with toCoercedInt, because the notification fields are Int.
         */
        private fun Map<ProfileId, Long>.getAsInt(key: ProfileId): Int {
            return (this[key] ?: 0L).toCoercedInt()
        }
    }

    companion object {
        /**
         * The when has no else branch, so it covers every Chat subtype. One-on-one chats return
         * null, so their encrypted content carries no title.
         */
        private fun Chat.multiUserChatTitleOrNull(): String? {
            return when (this) {
                is MultiUserChat -> title
                is OneOnOneChat -> null
            }
        }
    }
}
