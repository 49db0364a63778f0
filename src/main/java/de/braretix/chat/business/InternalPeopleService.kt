/*
 * Fetches a user-group membership checksum from the people service's internal endpoint, using the
 * qualified RestTemplate. A RestClientException is logged as a warning and becomes an empty
 * string, as does a null body, so callers always get a String and never an exception from the REST
 * call.
 */
package de.braretix.chat.business

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate

@Service
class InternalPeopleService(
    @Value("\${just.people.url}") private val peopleUrl: String,
    @Qualifier("internalApiRestTemplate") private val internalApiRestTemplate: RestTemplate,
) {

    /**
     * An empty result means no checksum was obtained.
     */
    fun getUserGroupMembershipChecksum(): String =
        try {
            internalApiRestTemplate.getForObject(
                "$peopleUrl/internal/user-groups/members/checksum",
                String::class.java,
            ) ?: ""
        } catch (e: RestClientException) {
            LOG.warn("Failed to retrieve the user group membership checksum from people", e)
            ""
        }

    companion object {
        private val LOG = LoggerFactory.getLogger(InternalPeopleService::class.java)
    }
}
