/*
 * Records a removed reaction by message and profile, with timestamps only; rows whose createdAt is
 * older than the changes max age are removed by the cleanup.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "RemovedMessageReactionForSync")
@IdClass(DbReactionId::class)
data class DbRemovedMessageReactionForSync(
    @Id
    var messageId: UUID,
    @Id
    var profileId: String,
) : DbAuditModel()
