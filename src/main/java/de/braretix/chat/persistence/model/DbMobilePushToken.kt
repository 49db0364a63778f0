/*
 * JPA entity for a mobile push token, keyed by token plus platform through the nested Id class
 * named in @IdClass. Profile and tenant are stored as a plain string and UUID, and
 * toMobilePushToken rebuilds the domain object from them, taking the timestamps inherited from
 * DbAuditModel. A second extension maps the domain token id onto the nested Id.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.util.Locale
import java.util.UUID

@Entity
@Table(name = "MobilePushToken")
@IdClass(DbMobilePushToken.Id::class)
data class DbMobilePushToken(@jakarta.persistence.Id var token: String,
                             @jakarta.persistence.Id @Enumerated(EnumType.STRING) var mobilePlatform: MobilePlatform,
                             var publicKey: String?,
                             var profileId: String,
                             var tenantId: UUID?,
                             var locale: Locale,
                             var iosSilenceAlerts: Boolean
) : DbAuditModel() {

    data class Id(var token: String = "",
                  var mobilePlatform: MobilePlatform = MobilePlatform.IOS
    ) : Serializable

    companion object {
        fun DbMobilePushToken.toMobilePushToken(): MobilePushToken =
            MobilePushToken(token = this.token,
                            mobilePlatform = this.mobilePlatform,
                            publicKey = this.publicKey,
                            userId = ProfileId.fromCanonicalId(this.profileId),
                            locale = this.locale,
                            tenantId = this.tenantId?.let { TenantId(it) },
                            iosSilenceAlerts = this.iosSilenceAlerts,
                            createdAt = checkNotNull(this.createdAt),
                            updatedAt = checkNotNull(this.updatedAt)
            )

        fun MobilePushToken.Id.toDbMobilePushTokenId(): Id = Id(token = this.token, mobilePlatform = this.mobilePlatform)
    }

}
