/*
 * Shared creation and update timestamps for entities, filled in by JPA lifecycle callbacks on
 * persist and before each update.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.MappedSuperclass
import jakarta.persistence.PrePersist
import jakarta.persistence.PreUpdate
import java.time.Instant

@MappedSuperclass
abstract class DbAuditModel {
    /**
     * Left out of UPDATE statements, so changing createdAt on a loaded entity is never written.
     */
    @Column(updatable = false)
    var createdAt: Instant? = null
    var updatedAt: Instant? = null

    /**
     * Fills only null values, so timestamps that a mapper copied from a domain object are kept on
     * insert.
     */
    @PrePersist
    fun onPersist() {
        val now = Instant.now()
        if (createdAt == null) createdAt = now
        if (updatedAt == null) updatedAt = now
    }

    @PreUpdate
    fun onUpdate() {
        val now = Instant.now()
        if (createdAt == null) createdAt = now
        updatedAt = now
    }
}
