/*
 * Sets up the outgoing HTTP clients: one RestTemplate and several RestClient beans. Each of them
 * sends through a SimpleClientHttpRequestFactory. Three of the RestClients share a request-scoped
 * initializer that copies the caller's "just-token" header from the current incoming servlet
 * request onto each outgoing request, so those clients must send while a web request is being
 * handled. The ejabberd client uses the "just" SSL bundle and a base URL built from properties,
 * and has no token header. The drive upload client uses chunked bodies, a fixed list of converters
 * and its own ObjectMapper, which maps ProfileId to and from the decimal string of its value.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.addDeserializer
import de.braretix.chat.util.addSerializer

import jakarta.servlet.http.HttpServletRequest

import java.nio.charset.StandardCharsets
import java.util.function.Supplier

import javax.xml.transform.Source

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.web.client.RestClientSsl
import org.springframework.boot.autoconfigure.web.client.RestTemplateBuilderConfigurer
import org.springframework.boot.web.client.RestClientCustomizer
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestFactory
import org.springframework.http.client.ClientHttpRequestInitializer
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.http.converter.ByteArrayHttpMessageConverter
import org.springframework.http.converter.ResourceHttpMessageConverter
import org.springframework.http.converter.StringHttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter
import org.springframework.http.converter.xml.SourceHttpMessageConverter
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestTemplate

@Configuration
class ApiGatewayConfiguration {
    companion object {
        private const val ONE_KB = 1024

        /**
         * 4 * 1024 = 4096 bytes, the chunk size given to the drive upload request factory.
         */
        private const val CHUNK_SIZE = 4 * ONE_KB

        /**
         * HttpHeaders.add appends, so an outgoing request that already has this header ends up
         * with two values; the receiver is returned through also so the call can be used as an
         * expression.
         */
        private fun HttpRequest.withAuthHeadersFrom(
            from: HttpServletRequest,
        ) = also {
            headers.add("just-token", from.getHeader("just-token"))
        }
    }

    /**
     * The Boot configurer first applies the usual converters and customizers, and then the
     * supplier swaps in a new SimpleClientHttpRequestFactory for every RestTemplate built from
     * this builder.
     */
    @Bean
    fun restTemplateBuilder(restTemplateBuilderConfigurer: RestTemplateBuilderConfigurer): RestTemplateBuilder =
        RestTemplateBuilder().let(restTemplateBuilderConfigurer::configure)
            .requestFactory(Supplier<ClientHttpRequestFactory> { SimpleClientHttpRequestFactory() })

    /**
     * Spring Boot hands each injection point a fresh RestClient.Builder, so the SSL bundle, base
     * URL and header set here stay on this client; "Connection: close" asks for a new connection
     * per call.
     */
    @Bean("ejabberdRestClient")
    fun ejabberdRestClient(
        @Value("\${server.xmpp.host}") xmppHost: String,
        @Value("\${server.xmpp.rest-api-port}") xmppPort: String,
        builder: RestClient.Builder,
        ssl: RestClientSsl,
    ) = builder
        .apply(ssl.fromBundle("just"))
        .baseUrl("https://$xmppHost:$xmppPort/api/")
        .defaultHeader("Connection", "close")
        .build()

    /**
     * Built from the builder above, so it has Boot's converters but no token initializer.
     */
    @Bean
    fun internalApiRestTemplate(builder: RestTemplateBuilder): RestTemplate = builder.build()

    /**
     * Boot applies this customizer to every RestClient.Builder it supplies, which gives each
     * RestClient in this class a SimpleClientHttpRequestFactory unless it sets its own, as the
     * drive upload client does.
     */
    @Bean
    fun restClientRequestFactoryCustomizer(): RestClientCustomizer =
        RestClientCustomizer { it.requestFactory(SimpleClientHttpRequestFactory()) }

    /**
     * Keeps the builder's default converters and only adds the token initializer.
     */
    @Bean
    fun internalApiRestClient(
        apiGatewayAuthInitializer: ClientHttpRequestInitializer,
        builder: RestClient.Builder,
    ): RestClient =
        builder
            .requestInitializer(apiGatewayAuthInitializer)
            .build()

    @Bean
    fun apiGatewayRestClient(
        apiGatewayAuthInitializer: ClientHttpRequestInitializer,
        builder: RestClient.Builder,
        objectMapper: ObjectMapper,
    ) = builder
        .requestInitializer(apiGatewayAuthInitializer)
        .messageConverters {
            // Clearing the defaults leaves JSON through the application's ObjectMapper as the only
            // body format; a body type Jackson cannot handle fails for lack of a converter.
            it.clear()
            it.add(MappingJackson2HttpMessageConverter(objectMapper))
        }.build()

    @Bean
    fun driveFileUploadRestClient(
        apiGatewayAuthInitializer: ClientHttpRequestInitializer,
        builder: RestClient.Builder,
    ): RestClient {
        val factory =
            SimpleClientHttpRequestFactory().apply {
                setChunkSize(CHUNK_SIZE)
            }

        return builder
            .requestFactory(factory)
            .requestInitializer(apiGatewayAuthInitializer)
            .messageConverters {
                // Converters are tried in list order, so byte arrays, strings, resources and XML
                // sources are written as they are, before form or multipart handling is tried, and
                // JSON comes last.
                it.clear()
                it.add(ByteArrayHttpMessageConverter())
                it.add(StringHttpMessageConverter(StandardCharsets.UTF_8))
                it.add(ResourceHttpMessageConverter())
                it.add(SourceHttpMessageConverter<Source>())
                it.add(
                    AllEncompassingFormHttpMessageConverter().apply {
                        // UTF-8 applies to form fields and to multipart part headers such as file
                        // names.
                        setCharset(StandardCharsets.UTF_8)
                        setMultipartCharset(StandardCharsets.UTF_8)
                    },
                )
                it.add(MappingJackson2HttpMessageConverter(DriveApiObjectMapper()))
            }.build()
    }

    /**
     * With request scope and a class proxy, the singleton clients hold only a proxy, and each
     * outgoing call reads the token from whichever request is current; used outside a request, the
     * proxy cannot resolve its target and the call fails.
     */
    @Bean
    @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
    fun apiGatewayAuthInitializer(request: HttpServletRequest) =
        ClientHttpRequestInitializer {
            it.withAuthHeadersFrom(request)
        }

    private class DriveApiObjectMapper : ObjectMapper() {
        init {
            registerModule(JavaTimeModule())
            registerModule(
                SimpleModule().apply {
                    // Writes a ProfileId as the string of its value, for example 42 becomes "42".
                    val serializeProfileId: (ProfileId) -> String = {
                        it.value.toString()
                    }
                    addSerializer(serializeProfileId)
                    // Reads "42" back as ProfileId(42); text that is not a Long makes toLong throw
                    // NumberFormatException.
                    val deserializeProfileId: (String) -> ProfileId = {
                        ProfileId(it.toLong())
                    }
                    // registers both the value deserializer and the map key deserializer
                    addDeserializer(deserializeProfileId)
                },
            )
            registerModule(KotlinModule.Builder().build())
            // Properties in Drive responses that have no matching field are skipped rather than
            // failing deserialization.
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }
    }
}
