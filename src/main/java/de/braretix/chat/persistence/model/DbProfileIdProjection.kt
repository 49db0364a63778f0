/*
 * Result shape exposing only a profile's canonical id string.
 */
package de.braretix.chat.persistence.model

interface DbProfileIdProjection {
    val profileId: String
}
