/*
 * JPA entity for the RemovedParticipantProfileForSync table, pairing a profile id with a chat id
 * under a random UUID key.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "RemovedParticipantProfileForSync")
data class DbRemovedParticipantProfileForSync(
  @Id
  var id: UUID = UUID.randomUUID(),
  var profileId: String,
  var chatId: UUID,
) : DbAuditModel() {
  /**
   * Projection for queries that need only the chat id.
   */
  interface ChatIdProjection {
    val chatId: UUID
  }
}
