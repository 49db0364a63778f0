package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.MobilePushTokenRepository
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toDbMobilePushTokenId
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toMobilePushToken
import org.springframework.stereotype.Service

@Service
class MobilePushTokenService(
    private val mobilePushTokenRepository: MobilePushTokenRepository,
) {
    fun findByProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, List<MobilePushToken>> =
        mobilePushTokenRepository.findByProfileIds(profileIds.map { it.toCanonicalId() })
            .entries
            .associate { (profileId, tokens) -> ProfileId.fromCanonicalId(profileId) to tokens.map { it.toMobilePushToken() } }

    fun deletePushTokens(ids: Set<MobilePushToken.Id>) {
        mobilePushTokenRepository.deleteAllById(ids.map { it.toDbMobilePushTokenId() })
    }
}
