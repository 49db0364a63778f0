package de.braretix.chat.mobile.service

import de.braretix.chat.model.ProfileId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.HttpMethod
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate
import org.springframework.web.util.UriComponentsBuilder

@Service
class InternalNotificationService(
    @Value("\${just.notification.url}") private val notificationUrl: String,
    private val internalApiRestTemplate: RestTemplate,
) {
    fun getUnreadSocialNotificationCounts(profileIds: Set<ProfileId>): Map<ProfileId, Int> {
        if (profileIds.isEmpty()) {
            return emptyMap()
        }
        val uri = UriComponentsBuilder.fromUriString("$notificationUrl/internal/notifications/unread-count")
            .queryParam("profileId", profileIds.map { it.toCanonicalId() })
            .encode()
            .build()
            .toUri()
        return try {
            internalApiRestTemplate.exchange(uri, HttpMethod.GET, null, UNREAD_COUNTS_TYPE).body.orEmpty()
                .mapKeys { (profileId, _) -> ProfileId.fromCanonicalId(profileId) }
        } catch (e: RestClientException) {
            LOG.warn("Failed to retrieve unread social notification counts from notification service", e)
            emptyMap()
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(InternalNotificationService::class.java)
        private val UNREAD_COUNTS_TYPE = object : ParameterizedTypeReference<Map<String, Int>>() {}
    }
}
