/*
 * Row holding only a profile's canonical id and audit timestamps.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity
@Table(name = "MailSettings")
data class DbMailSettings(
    @Id
    var profileId: String,
) : DbAuditModel()
