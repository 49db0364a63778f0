/*
 * Holds a user's device push token with its platform, locale, optional public key and tenant, and
 * Jackson writes its timestamps as numbers.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import java.time.Instant
import java.util.Locale

data class MobilePushToken(
    val token: String,
    val mobilePlatform: MobilePlatform,
    val publicKey: String?,
    val userId: ProfileId,
    val tenantId: TenantId?,
    val locale: Locale,
    val iosSilenceAlerts: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val createdAt: Instant,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val updatedAt: Instant,
) {
    /**
     * The key is built from token and platform, and Jackson leaves it out of the serialized
     * properties.
     */
    @get:JsonIgnore
    val id: Id
        get() = Id(token, mobilePlatform)

    data class Id(
        val token: String,
        val mobilePlatform: MobilePlatform,
    )
}
