/*
 * Base of the integration tests: boots the full application, waits before each test until the
 * profiles are in the database, and builds the AuthorizationContext the resolver would make for a
 * given profile, tenant and locale.
 */
package de.braretix.chat

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.config.AuthorizationContextResolver
import de.braretix.chat.persistence.ProfileRepository
import de.braretix.jwtfilter.JwtAuthenticationToken
import java.util.Locale
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.core.MethodParameter
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.context.request.ServletWebRequest

/** Base of the tests: the whole service against PostgreSQL, Kafka, Solr and the stand-ins that `stubs/start` runs. */
@SpringBootTest(properties = ["spring.kafka.consumer.group-id=chat-test-\${random.uuid}"])
abstract class ChatTestSupport {
    @Autowired
    lateinit var authorizationContextResolver: AuthorizationContextResolver

    @Autowired
    lateinit var profileRepository: ProfileRepository

    /**
     * Waits for at least PROFILE_COUNT profiles, so no test starts before the consumed profile
     * data is in the database.
     */
    @BeforeEach
    fun awaitProfiles() = eventually { check(profileRepository.count() >= PROFILE_COUNT) }

    /** The context the program makes for a request of [profile] (an id of stubs/data.json) with a JWT of [tenant]. */
    fun authContext(profile: Long, tenant: String = TENANT, locale: Locale = Locale.ENGLISH): AuthorizationContext {
        // The security context is thread-local and keeps this authentication after the call, until
        // the next call replaces it.
        SecurityContextHolder.getContext().authentication =
            JwtAuthenticationToken("PROFILE,$profile", mapOf("tenantId" to "TENANT,$tenant"))
        val request = MockHttpServletRequest().apply { addPreferredLocale(locale) }
        // The container and binder factory arguments are passed as null.
        return authorizationContextResolver.resolveArgument(PARAMETER, null, ServletWebRequest(request), null)
    }

    companion object {
        const val TENANT = "3f2b9c1e-7a4d-4c2b-9e1f-5a6b7c8d9e01"
        const val OTHER_TENANT = "b7e4d2a1-1c3f-4e5a-8b9c-0d1e2f3a4b5c"
        const val TEAM_ALPHA = "6c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f"
        private const val PROFILE_COUNT = 6
        /**
         * Index -1 refers to the method's return type; getMethod needs authContext's exact
         * parameter types, so changing its signature makes this lookup throw NoSuchMethodException
         * when the companion is initialized.
         */
        private val PARAMETER = MethodParameter(ChatTestSupport::class.java.getMethod("authContext", Long::class.java, String::class.java, Locale::class.java), -1)

        /** Retries [block] until it passes or [seconds] have gone by. */
        fun <T> eventually(seconds: Long = 30, block: () -> T): T {
            // Example: with 30 seconds the deadline is now plus 30 000 ms; failures before it are
            // retried every 200 ms, and the first failure after it is rethrown.
            val end = System.currentTimeMillis() + seconds * 1000
            while (true) {
                // Catches Throwable so that failed AssertJ assertions, which are errors rather
                // than exceptions, are retried too.
                try {
                    return block()
                } catch (e: Throwable) {
                    if (System.currentTimeMillis() > end) throw e
                    Thread.sleep(200)
                }
            }
        }
    }
}
