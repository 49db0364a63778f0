/*
 * Declares the service's Spring beans: locale handling and a controller argument resolver for the
 * web layer, a UTC clock, four batch Kafka listener factories, leader and follower Solr clients,
 * Kafka producers on one shared String template, search and Juno clients, and two mobile push send
 * services. The two send services are wired identically except for the scheduled-notification
 * repository each receives. The profile and user group factories decode values with JSON serdes
 * built on the application's ObjectMapper, while the other two keep values as Strings.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.kafka.KafkaProfileSerde
import de.braretix.chat.kafka.KafkaUserGroupSerde
import de.braretix.chat.kafka.model.KafkaProfile
import de.braretix.chat.kafka.model.KafkaUserGroup
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.service.JunoRestClientService
import de.braretix.chat.mobile.service.MobilePushNotificationSendService
import de.braretix.chat.mobile.service.MobilePushTokenService
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.NotificationProducer
import de.braretix.permission.client.kafka.MultiRoleAssignmentProducer
import de.braretix.permission.client.kafka.PermissionItemProducer
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.SolrIndexQueue
import java.time.Clock
import java.util.Locale
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.kafka.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.scheduling.TaskScheduler
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.LocaleResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver
import reactor.netty.http.client.HttpClient

@Configuration
class ApplicationConfiguration {
    companion object {
        /**
         * Used when a request has no Accept-Language header or none of its languages is supported.
         */
        val DEFAULT_LOCALE: Locale = Locale.GERMAN

        /**
         * Only German and English are offered; a request for any other language falls back to the
         * default.
         */
        private val SUPPORTED_LOCALES = listOf(Locale.GERMAN, Locale.ENGLISH)

        // A value that fails to deserialize arrives as null with an exception header: filterAndLogDeserializationErrors drops it
        private fun <V> batchConsumerFactory(
            kafkaProperties: KafkaProperties,
            valueDeserializer: Deserializer<V>,
        ) = ConcurrentKafkaListenerContainerFactory<String, V>().apply {
            // Only values are wrapped for error handling; keys are decoded as plain Strings.
            consumerFactory = DefaultKafkaConsumerFactory(
                kafkaProperties.buildConsumerProperties(),
                StringDeserializer(),
                ErrorHandlingDeserializer(valueDeserializer),
            )
            // Listeners on these factories receive each polled batch as a list rather than one
            // record at a time.
            isBatchListener = true
        }
    }

    /**
     * Declared as a bean so the configurer below can register this same instance with Spring MVC.
     */
    @Bean
    fun authorizationContextResolver(authorizationService: AuthorizationService, localeResolver: LocaleResolver) =
        AuthorizationContextResolver(authorizationService, localeResolver)

    @Bean
    fun authorizationContextResolverConfigurer(resolver: AuthorizationContextResolver) = object : WebMvcConfigurer {
        // Resolvers added here are consulted after Spring MVC's built-in argument resolvers.
        override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
            resolvers.add(resolver)
        }
    }

    @Bean
    fun localeResolver(): LocaleResolver =
        AcceptHeaderLocaleResolver().apply {
            setDefaultLocale(DEFAULT_LOCALE)
            supportedLocales = SUPPORTED_LOCALES
        }

    @Bean
    fun messageSource(): ResourceBundleMessageSource =
        ResourceBundleMessageSource().apply {
            // Bundles are looked up by locale suffix, e.g. messages_de.properties for German,
            // before the base messages file.
            setBasename("messages")
            // Properties files are read as UTF-8 so non-ASCII text in them decodes correctly.
            setDefaultEncoding(Charsets.UTF_8.name())
            // Without a bundle for the requested locale, the base file is used rather than one for
            // the JVM's default locale.
            setFallbackToSystemLocale(false)
        }

    /**
     * Time comes from the system clock in UTC, whatever zone the host is set to.
     */
    @Bean
    fun clock(): Clock = Clock.systemUTC()

    /**
     * The value deserializer is built from a serde over the injected ObjectMapper.
     */
    @Bean
    fun profileConsumerFactory(kafkaProperties: KafkaProperties, objectMapper: ObjectMapper) =
        batchConsumerFactory<KafkaProfile>(kafkaProperties, KafkaProfileSerde(objectMapper).deserializer())

    @Bean
    fun userGroupConsumerFactory(kafkaProperties: KafkaProperties, objectMapper: ObjectMapper) =
        batchConsumerFactory<KafkaUserGroup>(kafkaProperties, KafkaUserGroupSerde(objectMapper).deserializer())

    /**
     * Both String-valued factories pass record values on to listeners as raw text.
     */
    @Bean
    fun userGroupMembersConsumerFactory(kafkaProperties: KafkaProperties) =
        batchConsumerFactory(kafkaProperties, StringDeserializer())

    @Bean
    fun chatCoreSearchUpdateIndexConsumerFactory(kafkaProperties: KafkaProperties) =
        batchConsumerFactory(kafkaProperties, StringDeserializer())

    /**
     * Leader and follower are separate clients with their own URL properties; both are pinned to
     * HTTP/1.1.
     */
    @Bean
    fun chatCoreLeaderSolrClient(@Value("\${just.solr.chat.leader-url}") url: String): SolrClient =
        HttpJdkSolrClient.Builder(url).useHttp1_1(true).build()

    @Bean
    fun chatCoreFollowerSolrClient(@Value("\${just.solr.chat.follower-url}") url: String): SolrClient =
        HttpJdkSolrClient.Builder(url).useHttp1_1(true).build()

    /**
     * This producer and the three below all write through the single String/String KafkaTemplate.
     */
    @Bean
    fun kafkaCleaningProducer(kafkaTemplate: KafkaTemplate<String, String>) = KafkaCleaningProducer(kafkaTemplate)

    @Bean
    fun notificationProducer(kafkaTemplate: KafkaTemplate<String, String>) = NotificationProducer(kafkaTemplate)

    @Bean
    fun multiRoleAssignmentProducer(kafkaTemplate: KafkaTemplate<String, String>) =
        MultiRoleAssignmentProducer(kafkaTemplate)

    @Bean
    fun permissionItemProducer(kafkaTemplate: KafkaTemplate<String, String>) = PermissionItemProducer(kafkaTemplate)

    /**
     * Index queue and internal connector both point at the same search URL property.
     */
    @Bean
    fun solrIndexQueue(@Value("\${just.search.url}") searchUrl: String) = SolrIndexQueue(searchUrl)

    @Bean
    fun searchServiceInternalConnector(@Value("\${just.search.url}") searchUrl: String) =
        SearchServiceInternalConnector(searchUrl)

    /**
     * The Juno client gets its own reactor-netty HttpClient plus the properties holding the
     * licence key.
     */
    @Bean
    fun junoRestClientService(
        @Value("\${just.juno.url}") junoUrl: String,
        commonConfigProperties: CommonConfigProperties,
    ) = JunoRestClientService(junoUrl, HttpClient.create(), commonConfigProperties)

    // Each send service processes its own scheduled pushes
    @Bean
    fun mobileApnsScheduledPushNotificationRepository() = MobileScheduledPushNotificationRepository()

    @Bean
    fun mobileFcmScheduledPushNotificationRepository() = MobileScheduledPushNotificationRepository()

    /**
     * The repository call yields the shared Apns repository bean, owing to full configuration
     * mode.
     */
    @Bean
    fun mobileApnsSendService(
        mobilePushTokenService: MobilePushTokenService,
        chatReadDateService: ChatReadDateService,
        junoRestClientService: JunoRestClientService,
        taskScheduler: TaskScheduler,
        clock: Clock,
    ) = MobilePushNotificationSendService(
        mobilePushTokenService,
        chatReadDateService,
        junoRestClientService,
        taskScheduler,
        mobileApnsScheduledPushNotificationRepository(),
        clock,
    )

    /**
     * Same dependencies as the Apns service apart from the Fcm repository bean.
     */
    @Bean
    fun mobileFcmSendService(
        mobilePushTokenService: MobilePushTokenService,
        chatReadDateService: ChatReadDateService,
        junoRestClientService: JunoRestClientService,
        taskScheduler: TaskScheduler,
        clock: Clock,
    ) = MobilePushNotificationSendService(
        mobilePushTokenService,
        chatReadDateService,
        junoRestClientService,
        taskScheduler,
        mobileFcmScheduledPushNotificationRepository(),
        clock,
    )
}
