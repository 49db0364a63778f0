/*
 * Models push notifications for mobile devices along two sealed axes: the platform (Apns or Fcm)
 * and the kind (NewChatMessage or ChatUpdate). Each of the four notification data classes
 * implements exactly one interface from each axis, so a `when` over either axis is exhaustive. A
 * new-message notification can be reduced to a bare chat update for the same platform through
 * toChatUpdate. That update keeps the id, token and tenant and drops every message-specific field.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatProfileId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import java.time.Instant
import java.util.UUID

/**
 * A notification that is sent via push notification to a mobile device.
 */
public sealed interface MobilePushNotification {
    public val id: Id
    public val token: Token
    public val tenantId: TenantId?

    @JvmInline
    public value class Id(
        public val value: UUID = UUID.randomUUID()
    ) {
        // Gives the standard hyphenated UUID text, which is 36 characters long. A freshly
        // constructed Id gets a new random UUID, but a data class `copy` reuses the existing one.
        public val encoded: String get() = value.toString()
    }

    /**
     * The token addressing the device which displays the push notification.
     */
    @JvmInline
    public value class Token(
        public val value: String
    ) {
        /**
         * Passes the raw device token through unchanged.
         */
        public val encoded: String get() = value
    }

    /**
     * Platform marker; together with Fcm it splits every notification by delivery service.
     */
    public sealed interface Apns : MobilePushNotification

    public sealed interface Fcm : MobilePushNotification

    /**
     * Notifies the user of a new message for a specific chat.
     */
    public sealed interface NewChatMessage : MobilePushNotification {
        /**
         * Implementations return the ChatUpdate of their own platform, so the device addressed
         * stays the same.
         */
        public fun toChatUpdate(): ChatUpdate
    }

    public sealed interface ChatUpdate : MobilePushNotification

    /**
     * An APNs notification for a new chat message.
     */
    public data class ApnsNewChatMessage(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId?,
        public val userId: ProfileId,
        public val authorUserId: ProfileId,
        public val authorImageId: MobileImageId,
        public val chatId: ChatId,
        public val chatType: MobileChatType,
        public val chatMessageId: ChatMessageId,
        public val chatMessageDate: Instant,
        public val title: String,
        public val body: String,
        public val encryptedContent: ApnsEncryptedContent? = null,

        public val unreadMessageCount: Int,
        public val unreadSocialNotificationCount: Int,
        public val isPostMessageAllowed: Boolean
    ) : Apns, NewChatMessage {

        /**
         * The resulting ApnsChatUpdate shares this message's id, so both carry the same
         * notification identity.
         */
        override fun toChatUpdate(): ChatUpdate {
            return ApnsChatUpdate(
                id = id,
                token = token,
                tenantId = tenantId,
            )
        }

        /**
         * The chat profile ID of the receiving user.
         */
        public val chatProfileId: ChatProfileId
            get() = ChatProfileId(
                chatId = chatId,
                profileId = userId
            )
    }

    /**
     * An FCM notification for a new chat message.
     */
    public data class FcmNewChatMessage(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId?,
        public val unreadMessageCount: Int,
        public val unreadChatCount: Int
    ) : Fcm, NewChatMessage {

        /**
         * The FCM counterpart behaves the same way and drops both unread counts.
         */
        override fun toChatUpdate(): ChatUpdate {
            return FcmChatUpdate(
                id = id,
                token = token,
                tenantId = tenantId,
            )
        }
    }

    public data class ApnsChatUpdate(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId?,
    ) : Apns, ChatUpdate

    public data class FcmChatUpdate(
        override val id: Id = Id(),
        override val token: Token,
        override val tenantId: TenantId?,
    ) : Fcm, ChatUpdate

    /**
     * Carried by ApnsNewChatMessage only; it defaults to null there, and only subtitle may be
     * null.
     */
    public data class ApnsEncryptedContent(
        val title: String,
        val subtitle: String?,
        val body: String,
        val encapsulatedKey: String,
    )
}
