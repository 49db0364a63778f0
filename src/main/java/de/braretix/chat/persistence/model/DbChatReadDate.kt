/*
 * Stores a read date and an unread flag per chat and profile, keyed by DbChatReadDateId, where the
 * profile is held as a Long and wrapped directly in ProfileId.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatReadDate
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "ChatReadDate")
@IdClass(DbChatReadDateId::class)
data class DbChatReadDate(
    @Id
    var chatId: UUID,
    @Id
    var profileId: Long,
    var readDate: Instant,
    var markedAsUnread: Boolean,
) : DbAuditModel() {
    companion object {
        fun DbChatReadDate.toChatReadDate() = ChatReadDate(
            chatId = ChatId(chatId),
            profileId = ProfileId(profileId),
            readDate = readDate,
            markedAsUnread = markedAsUnread,
        )
    }
}

/**
 * Composite key class; the defaults on every parameter give it a no-argument constructor for JPA,
 * and the fields are overwritten when a key is loaded.
 */
data class DbChatReadDateId(
    var chatId: UUID = UUID.randomUUID(),
    var profileId: Long = -1,
) : Serializable {

    /**
     * Builds the key from typed ids, for lookups by id.
     */
    constructor(chatId: ChatId, profileId: ProfileId) : this(chatId = chatId.value, profileId = profileId.value)
}
