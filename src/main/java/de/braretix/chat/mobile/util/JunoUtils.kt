/*
 * Turns the module's mobile push notifications into the push client's APNs or FCM request objects,
 * and also maps client error responses and batch results back into this module's types.
 * toJunoPushNotification splits on APNs versus FCM, and each branch then splits on chat-update
 * versus new-message variants. For new messages, the custom data is built as a string-to-string
 * map by the private helpers, using the key constants declared at the end of the file. No state is
 * kept between calls.
 */
package de.braretix.chat.mobile.util

import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.mobile.model.MobileChatType
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.pushnotification.client.model.ApnsPushNotification
import de.braretix.pushnotification.client.model.FcmPushNotification
import de.braretix.pushnotification.client.model.PushNotificationResult
import de.braretix.pushnotification.client.model.PushNotificationResults
import de.braretix.pushnotification.client.model.error.ErrorCode
import de.braretix.pushnotification.client.model.error.ErrorResponse

/**
 * Every id is mapped to the same result, keyed by its encoded form. The count passed is the list
 * size, so duplicate encodings collapse into one map entry but are still counted. For example,
 * three ids where two share an encoding give a map of 2 entries and a count of 3.
 */
fun List<MobilePushNotification.Id>.toPushNotificationResults(result: PushNotificationResult) =
    associate { it.encoded to result }.let { PushNotificationResults(it, size) }

/**
 * The when has no else branch, so it compiles only while it covers every client ErrorCode. A new
 * client code must be mapped here. INTERNAL is folded into the generic OTHER code.
 */
fun ErrorResponse.toJunoLoginException() =
    JunoLoginException(
        when (code) {
            ErrorCode.LICENSE_INVALID -> JunoLoginException.ErrorCode.LICENSE_INVALID
            ErrorCode.LICENSE_EXPIRED -> JunoLoginException.ErrorCode.LICENSE_EXPIRED
            ErrorCode.INTERNAL -> JunoLoginException.ErrorCode.OTHER
        }
    )

/**
 * The declared return type is Any, so callers have to check the runtime type to work with the
 * ApnsPushNotification or FcmPushNotification that is returned.
 */
fun MobilePushNotification.toJunoPushNotification(): Any =
    when (this) {
        is MobilePushNotification.Apns -> toApnsPushNotification()
        is MobilePushNotification.Fcm -> toFcmPushNotification()
    }

/**
 * A chat update sends only the id, token, type and sender. A new message adds the visible text,
 * threading and sound. Its badge is the sum of unread chat and social counts, so 3 unread messages
 * and 2 social notifications give a badge of 5.
 */
fun MobilePushNotification.Apns.toApnsPushNotification(): ApnsPushNotification =
    when (this) {
        is MobilePushNotification.ApnsChatUpdate -> ApnsPushNotification(
            id = id.encoded,
            deviceToken = token.encoded,
            type = TYPE_CHAT_UPDATE,
            senderTenantProfileId = tenantId?.toCanonicalId(),
            requestDelivery = true,
        )

        is MobilePushNotification.ApnsNewChatMessage -> ApnsPushNotification(
            id = id.encoded,
            deviceToken = token.encoded,
            type = TYPE_NEW_CHAT_MESSAGE,
            senderTenantProfileId = tenantId?.toCanonicalId(),
            title = title,
            body = body,
            badge = unreadMessageCount + unreadSocialNotificationCount,
            threadId = chatId.toCanonicalId(),
            category = if (isPostMessageAllowed) {
                APNS_CHAT_MESSAGE_INTERACTIVE_CATEGORY
            } else {
                APNS_CHAT_MESSAGE_NON_INTERACTIVE_CATEGORY
            },
            requestDelivery = true,
            mutableContent = encryptedContent != null,
            playSound = true,
            soundFile = APNS_CUSTOM_SOUND_FILE,
            customData = apnsCustomDataMapOf(
                chatId = chatId,
                chatType = chatType,
                chatMessageId = chatMessageId,
                authorUserId = authorUserId,
                authorImageId = authorImageId,
                unreadChatNotificationCount = unreadMessageCount,
                unreadSocialNotificationCount = unreadSocialNotificationCount,
                encryptedContent = encryptedContent,
            ),
        )
    }

/**
 * The chat-update variant passes null for title, body, badge and custom data. The new-message
 * variant badges with unreadMessageCount alone, unlike APNs, which adds the social count.
 */
fun MobilePushNotification.Fcm.toFcmPushNotification(): FcmPushNotification =
    when (this) {
        is MobilePushNotification.FcmChatUpdate -> FcmPushNotification(
            id = id.encoded,
            deviceToken = token.encoded,
            type = TYPE_CHAT_UPDATE,
            senderTenantProfileId = tenantId?.toCanonicalId(),
            title = null,
            body = null,
            badge = null,
            customData = null,
        )

        is MobilePushNotification.FcmNewChatMessage -> FcmPushNotification(
            id = id.encoded,
            deviceToken = token.encoded,
            type = TYPE_NEW_CHAT_MESSAGE,
            senderTenantProfileId = tenantId?.toCanonicalId(),
            badge = unreadMessageCount,
            customData = fcmCustomDataMapOf(
                unreadChatCount = unreadChatCount,
                unreadMessageCount = unreadMessageCount,
            ),
        )
    }

/**
 * Counts are converted with toString because both custom-data maps hold only strings.
 */
private fun fcmCustomDataMapOf(
    unreadChatCount: Int,
    unreadMessageCount: Int,
) = buildMap {
    put(DATA_KEY_UNREAD_CHAT_COUNT, unreadChatCount.toString())
    put(DATA_KEY_UNREAD_MESSAGE_COUNT, unreadMessageCount.toString())
}

private fun apnsCustomDataMapOf(
    chatId: ChatId,
    chatType: MobileChatType,
    chatMessageId: ChatMessageId,
    authorUserId: ProfileId,
    authorImageId: MobileImageId,
    unreadChatNotificationCount: Int,
    unreadSocialNotificationCount: Int,
    encryptedContent: MobilePushNotification.ApnsEncryptedContent?,
) = buildMap {
    // Ids go in as canonical strings, the chat type as its enum name, and the image id as its raw
    // id.
    put(DATA_KEY_CHAT_ID, chatId.toCanonicalId())
    put(DATA_KEY_CHAT_TYPE, chatType.name)
    put(DATA_KEY_CHAT_MESSAGE_ID, chatMessageId.toCanonicalId())
    put(DATA_KEY_AUTHOR_USER_ID, authorUserId.toCanonicalId())
    put(DATA_KEY_AUTHOR_IMAGE_ID, authorImageId.id)
    put(DATA_KEY_UNREAD_CHAT_NOTIFICATION_COUNT, unreadChatNotificationCount.toString())
    put(DATA_KEY_UNREAD_SOCIAL_NOTIFICATION_COUNT, unreadSocialNotificationCount.toString())
    // Encrypted entries are written only when content is present. A null subtitle leaves its key
    // out of the map entirely rather than writing an empty value.
    encryptedContent?.let {
        put(DATA_KEY_ENCRYPTED_TITLE, encryptedContent.title)
        encryptedContent.subtitle?.let { put(DATA_KEY_ENCRYPTED_SUBTITLE, it) }
        put(DATA_KEY_ENCRYPTED_BODY, encryptedContent.body)
        put(DATA_KEY_ENCRYPTION_KEY, encryptedContent.encapsulatedKey)
    }
}

/**
 * These values are what receiving apps see in the payload, so renaming any of them changes the
 * wire format that the apps read.
 */
private const val TYPE_CHAT_UPDATE = "CHAT_UPDATES"
private const val TYPE_NEW_CHAT_MESSAGE = "NEW_CHAT_MESSAGE"
private const val DATA_KEY_CHAT_ID = "jucoConversationId"
private const val DATA_KEY_CHAT_TYPE = "chatType"
private const val DATA_KEY_CHAT_MESSAGE_ID = "jucoChatMessageId"
private const val DATA_KEY_AUTHOR_USER_ID = "authorUserId"
private const val DATA_KEY_AUTHOR_IMAGE_ID = "authorImageId"
private const val DATA_KEY_UNREAD_CHAT_COUNT = "unreadConversations"
private const val DATA_KEY_UNREAD_MESSAGE_COUNT = "unreadMessages"
private const val DATA_KEY_UNREAD_CHAT_NOTIFICATION_COUNT = "unreadChatNotificationCount"
private const val DATA_KEY_UNREAD_SOCIAL_NOTIFICATION_COUNT = "unreadSocialNotificationCount"
private const val DATA_KEY_ENCRYPTED_TITLE = "encryptedTitle"
private const val DATA_KEY_ENCRYPTED_SUBTITLE = "encryptedSubtitle"
private const val DATA_KEY_ENCRYPTED_BODY = "encryptedBody"
private const val DATA_KEY_ENCRYPTION_KEY = "encryptionKey"
private const val APNS_CHAT_MESSAGE_INTERACTIVE_CATEGORY = "NEW_CHAT_MESSAGE_INTERACTIVE"
private const val APNS_CHAT_MESSAGE_NON_INTERACTIVE_CATEGORY = "NEW_CHAT_MESSAGE_NON_INTERACTIVE"
private const val APNS_CUSTOM_SOUND_FILE = "Push Connect.wav"
