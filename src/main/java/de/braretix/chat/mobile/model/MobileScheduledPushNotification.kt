/*
 * Wraps a push notification queued for later sending with its entry time, planned send time and
 * retry count. The two data class variants match the notification's ChatUpdate and NewChatMessage
 * kinds, and the companion invoke chooses the variant, so code builds and copies instances through
 * the interface alone. Id, token and push token id are read from the wrapped notification.
 */
package de.braretix.chat.mobile.model

import java.time.Instant

sealed interface MobileScheduledPushNotification {
    val pushNotification: MobilePushNotification
    val entryTime: Instant
    val scheduledTime: Instant
    val retryCount: Int

    val id: MobilePushNotification.Id
        get() = pushNotification.id

    val token: MobilePushNotification.Token
        get() = pushNotification.token

    /**
     * Platform follows the notification kind: Apns gives IOS, Fcm gives ANDROID, paired with the
     * token's value.
     */
    val pushTokenId: MobilePushToken.Id
        get() = MobilePushToken.Id(
            token.value,
            when (pushNotification) {
                is MobilePushNotification.Apns -> MobilePlatform.IOS
                is MobilePushNotification.Fcm -> MobilePlatform.ANDROID
            },
        )

    /**
     * Goes through invoke, so the variant follows the new notification's kind, not the current
     * one.
     */
    fun withPushNotification(pushNotification: MobilePushNotification) =
        MobileScheduledPushNotification(pushNotification, entryTime, scheduledTime, retryCount)

    /**
     * Keeps entryTime and adds one retry: retryCount 2 becomes 3 at the new scheduledTime.
     */
    fun retry(scheduledTime: Instant) =
        MobileScheduledPushNotification(pushNotification, entryTime, scheduledTime, retryCount + 1)

    data class ChatUpdate(
        override val pushNotification: MobilePushNotification.ChatUpdate,
        override val entryTime: Instant,
        override val scheduledTime: Instant,
        override val retryCount: Int,
    ) : MobileScheduledPushNotification

    data class NewChatMessage(
        override val pushNotification: MobilePushNotification.NewChatMessage,
        override val entryTime: Instant,
        override val scheduledTime: Instant,
        override val retryCount: Int,
    ) : MobileScheduledPushNotification

    companion object {
        operator fun invoke(
            pushNotification: MobilePushNotification,
            entryTime: Instant,
            scheduledTime: Instant,
            retryCount: Int = 0,
        ): MobileScheduledPushNotification = when (pushNotification) {
            is MobilePushNotification.ChatUpdate -> ChatUpdate(pushNotification, entryTime, scheduledTime, retryCount)
            is MobilePushNotification.NewChatMessage -> NewChatMessage(pushNotification, entryTime, scheduledTime, retryCount)
        }
    }
}
