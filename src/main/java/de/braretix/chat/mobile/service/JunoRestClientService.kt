/*
 * Sends push notifications to a remote service over HTTP with a bearer token that comes from
 * posting the configured license to a login endpoint. A send first checks the disabled state, then
 * gets a token (the cached one, or a new login), then posts the notifications. A login failure is
 * passed to disableServiceIfFatalLicenseError, which may store a disabled marker that makes later
 * sends fail at once. A license-changed event clears that marker and the cached token. The two
 * volatile fields are the only state shared across calls.
 */
package de.braretix.chat.mobile.service

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.chat.business.model.event.JustLicenseChangedEvent
import de.braretix.chat.config.CommonConfigProperties
import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.exception.JunoLoginException.ErrorCode.LICENSE_NOT_FOUND
import de.braretix.chat.exception.JunoLoginException.ErrorCode.OTHER
import de.braretix.chat.exception.JunoUnauthorizedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.pushnotification.client.model.PushNotificationResults
import java.time.Instant
import java.time.Instant.MAX
import java.time.temporal.ChronoUnit.MINUTES
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.http.HttpHeaders.ACCEPT
import org.springframework.http.HttpHeaders.AUTHORIZATION
import org.springframework.http.HttpHeaders.CONTENT_TYPE
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType.APPLICATION_JSON_VALUE
import org.springframework.http.client.reactive.ReactorClientHttpConnector
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.doOnError
import reactor.kotlin.core.publisher.onErrorMap
import reactor.kotlin.core.publisher.switchIfEmpty
import reactor.netty.http.client.HttpClient
import reactor.util.retry.Retry

/**
 * Only sendPushNotifications blocks. Every other method returns a lazy Mono, so the suppliers read
 * the volatile fields when subscribed, and read them again when the unauthorized retry
 * resubscribes.
 */
class JunoRestClientService(
    junoBasePath: String,
    httpClient: HttpClient,
    private val commonConfigProperties: CommonConfigProperties,
) {
    companion object {
        @JvmStatic
        private val LOG = LoggerFactory.getLogger(JunoRestClientService::class.java)
    }

    /**
     * A null value means the next send logs in. Concurrent callers that all find no valid token
     * may each log in, and the last one to finish overwrites the cached token.
     */
    @Volatile
    private var lastAccessToken: JunoOAuth2AccessTokenResponse? = null

    /**
     * While this is non-null, every send fails before any request is made. Its cause is the login
     * error that callers receive.
     */
    @Volatile
    private var lastServiceDisabledException: ServiceDisabledException? = null

    private val webClient =
        WebClient.builder()
            .baseUrl(junoBasePath)
            .defaultHeader(ACCEPT, APPLICATION_JSON_VALUE)
            .clientConnector(ReactorClientHttpConnector(httpClient))
            .build()

    // An unauthorized response drops the cached token and is retried once with a fresh login
    fun sendPushNotifications(pushNotifications: List<Any>): PushNotificationResults =
        checkServiceNotDisabled()
            .then(getAccessToken())
            .flatMap { performSendPushNotificationsRequest(pushNotifications, it) }
            .doOnError(JunoLoginException::class) { disableServiceIfFatalLicenseError(it) }
            .doOnError(JunoUnauthorizedException::class) { logout() }
            .retryWhen(Retry.max(1).filter { it is JunoUnauthorizedException })
            .onErrorMap(ServiceDisabledException::class) { disabledException -> disabledException.cause }
            .block() ?: throw NotFoundException("Juno did not return a result")

    @EventListener
    fun onLicenseChanged(event: JustLicenseChangedEvent) {
        // The listener does nothing unless sending is currently disabled.
        val disabledException = this.lastServiceDisabledException
        if (disabledException == null) {
            return
        }
        LOG.info("Just license changed, retry logging into Juno")
        // Dropping the token makes the next send log in again with the changed license instead of
        // reusing an old token.
        logout()
        this.lastServiceDisabledException = null
    }

    // Fails with the stored exception while the service is disabled, completes empty otherwise
    private fun checkServiceNotDisabled(): Mono<Void> =
        Mono.fromSupplier<Exception> { lastServiceDisabledException }
            .flatMap { disabledException -> Mono.error<Void>(disabledException) }
            .ignoreElement()

    /**
     * A cached token is used only while isValid() holds. Otherwise a login runs and its token is
     * cached before the send uses it.
     */
    private fun getAccessToken(): Mono<JunoOAuth2AccessTokenResponse> =
        Mono.fromSupplier<JunoOAuth2AccessTokenResponse> { this.lastAccessToken }
            .filter { it.isValid() }
            .switchIfEmpty {
                // The lambda defers login(), so no login request is built while a valid token is
                // cached.
                login()
                    .doOnNext { lastAccessToken = it }
            }

    /**
     * A null license makes fromCallable complete empty, and that empty result is turned into a
     * LICENSE_NOT_FOUND error.
     */
    private fun login(): Mono<JunoOAuth2AccessTokenResponse> =
        Mono.fromCallable<String>(commonConfigProperties::license)
            .switchIfEmpty(Mono.error(JunoLoginException(LICENSE_NOT_FOUND)))
            .flatMap(::performLoginRequest)

    private fun logout() {
        this.lastAccessToken = null
    }

    /**
     * This runs for every login failure on the send path, but only errors that report themselves
     * as fatal disable sending.
     */
    internal fun disableServiceIfFatalLicenseError(error: JunoLoginException) {
        if (error.isFatalLicenseError()) {
            LOG.info("Received fatal Just license error, stop sending requests to Juno until license is updated")
            lastServiceDisabledException = ServiceDisabledException(error)
        }
    }

    /**
     * A 401 response becomes JunoUnauthorizedException, which triggers the single retry. An empty
     * body gives an empty Mono, so the blocking call throws NotFoundException.
     */
    private fun performSendPushNotificationsRequest(
        pushNotifications: List<Any>,
        accessToken: JunoOAuth2AccessTokenResponse,
    ): Mono<PushNotificationResults> =
        webClient
            .post()
            .uri("/notification")
            .bodyValue(pushNotifications)
            .header(CONTENT_TYPE, APPLICATION_JSON_VALUE)
            .header(AUTHORIZATION, "${accessToken.tokenType} ${accessToken.accessToken}")
            .retrieve()
            .onStatus({ HttpStatus.UNAUTHORIZED == it }) { Mono.error(JunoUnauthorizedException()) }
            .bodyToMono<PushNotificationResults>()

    /**
     * Status handlers are checked in order, so a 401 is turned into a JunoLoginException carrying
     * the error code read from the body. Any other error status becomes OTHER.
     */
    internal fun performLoginRequest(license: String): Mono<JunoOAuth2AccessTokenResponse> =
        webClient
            .post()
            .uri("/login")
            .bodyValue(license)
            .retrieve()
            .onStatus({ HttpStatus.UNAUTHORIZED == it }) {
                it.bodyToMono<JunoLoginException.ErrorCode>().map(::JunoLoginException)
            }
            .onStatus({ it.isError }) { _ -> Mono.error(JunoLoginException(OTHER)) }
            .bodyToMono<JunoOAuth2AccessTokenResponse>()

    data class JunoOAuth2AccessTokenResponse(
        @JsonProperty("access_token") val accessToken: String,
        @JsonProperty("token_type") val tokenType: String,
        @JsonProperty("expires_in") val expiresIn: Long?,
        @JsonProperty("scope") val scope: String?,
    ) {
        // Set when the response object is built on this side, so network delay makes the local
        // expiry slightly later than the issuer's.
        private val issuedAt = Instant.now()

        // Without expires_in the token never expires. With expires_in 3600 and deserialization at
        // 12:00, expiresAt is 13:00, and isValid stops holding at 12:59.
        private val expiresAt
            get() = expiresIn?.let { issuedAt.plusSeconds(it) } ?: MAX

        // Treated as expired one minute early
        fun isValid() = expiresAt.minus(1, MINUTES) > Instant.now()
    }

    /**
     * Wraps the stored login error so the send chain can recognise the disabled state, then
     * unwraps it back to the JunoLoginException for callers.
     */
    internal class ServiceDisabledException(override val cause: JunoLoginException) : RuntimeException(cause)
}
