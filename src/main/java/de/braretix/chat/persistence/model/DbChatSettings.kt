/*
 * Per chat and profile settings row holding the mute flag, with mappers in both directions.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

/**
 * profileId is the canonical string form, converted with toCanonicalId and
 * ProfileId.fromCanonicalId.
 */
@Entity
@Table(name = "ChatSettings")
@IdClass(DbChatProfileId::class)
data class DbChatSettings(
    @Id
    var chatId: UUID,
    @Id
    var profileId: String,
    var muted: Boolean,
) : DbAuditModel() {
    companion object {
        fun toChatSettings(settings: DbChatSettings): ChatSettings =
            ChatSettings(
                chatId = ChatId(settings.chatId),
                profileId = ProfileId.fromCanonicalId(settings.profileId),
                muted = settings.muted,
            )

        /**
         * Neither mapper copies timestamps, so a row built here gets them from onPersist on
         * insert.
         */
        fun toDbChatSettings(settings: ChatSettings): DbChatSettings =
            DbChatSettings(
                chatId = settings.chatId.value,
                profileId = settings.profileId.toCanonicalId(),
                muted = settings.muted,
            )
    }
}
