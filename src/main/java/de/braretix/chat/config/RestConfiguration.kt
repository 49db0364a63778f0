/*
 * Registers how the chat identifier types, sync tokens and Instant values are converted to and
 * from text at the REST boundary, for both JSON bodies and request parameters. One bean method
 * builds a Jackson configuration in which each identifier type gets a serializer, a deserializer
 * and a map-key deserializer. A Kotlin module with several default behaviours switched off is
 * added alongside it, and date features are set so Instant values travel as text. As controller
 * advice, initBinder registers property editors on every controller's data binder, so path
 * variables and query parameters can bind to most of the same identifier types.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializer
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import de.braretix.chat.business.model.xmpp.JabberId
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.JacksonUtilsToKeyDeserializerClosure
import java.time.Instant
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.InitBinder

/**
 * Being both a configuration class and controller advice lets the one class supply the JSON mapper
 * bean and the per-request binder setup for all controllers.
 */
@Configuration
@ControllerAdvice
class RestConfiguration
{
    // Spring builds the application's ObjectMapper from this builder. The builder is returned
    // unbuilt, so Spring can still add its own settings before the mapper is created.
    @Bean
    fun jackson2ObjectMapperBuilder(): Jackson2ObjectMapperBuilder
    {
        // Starts from an empty builder rather than a preconfigured one, so only the modules and
        // features set below shape the mapper.
        val builder = Jackson2ObjectMapperBuilder()
        // Each identifier block follows the same pattern: one serializer for writing, then one
        // deserializer instance that both the value and key wrappers share. Sharing it means an id
        // read as a field value and the same id read as a JSON object key go through identical
        // conversion.
        val module = SimpleModule().apply {
            addSerializer(ParticipantId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x1(RestConfigurationJackson2ObjectMapperBuilderClosure1x1))
            val participantIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x2(ParticipantId)
            addDeserializer(ParticipantId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x1(participantIdDeserializer))
            // Key deserializers are what Jackson uses for the property names of a JSON object
            // bound to a Map keyed by this type. Without one, a map keyed by ParticipantId could
            // not be read.
            addKeyDeserializer(ParticipantId::class.java, JacksonUtilsToKeyDeserializerClosure(participantIdDeserializer))

            addSerializer(ChatId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x2(RestConfigurationJackson2ObjectMapperBuilderClosure1x3))
            val chatIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x4(ChatId)
            addDeserializer(ChatId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x2(chatIdDeserializer))
            addKeyDeserializer(ChatId::class.java, JacksonUtilsToKeyDeserializerClosure(chatIdDeserializer))

            addSerializer(ChatMessageId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x3(RestConfigurationJackson2ObjectMapperBuilderClosure1x5))
            val chatMessageIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x6(ChatMessageId)
            addDeserializer(ChatMessageId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x3(chatMessageIdDeserializer))
            addKeyDeserializer(ChatMessageId::class.java, JacksonUtilsToKeyDeserializerClosure(chatMessageIdDeserializer))

            addSerializer(ProfileId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x4(RestConfigurationJackson2ObjectMapperBuilderClosure1x7))
            val profileIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x8(ProfileId)
            addDeserializer(ProfileId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x4(profileIdDeserializer))
            addKeyDeserializer(ProfileId::class.java, JacksonUtilsToKeyDeserializerClosure(profileIdDeserializer))

            addSerializer(TenantId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x5(RestConfigurationJackson2ObjectMapperBuilderClosure1x9))
            val tenantIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x10(TenantId)
            addDeserializer(TenantId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x5(tenantIdDeserializer))
            addKeyDeserializer(TenantId::class.java, JacksonUtilsToKeyDeserializerClosure(tenantIdDeserializer))

            addSerializer(UserGroupId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x6(RestConfigurationJackson2ObjectMapperBuilderClosure1x11))
            val userGroupIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x12(UserGroupId)
            addDeserializer(UserGroupId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x6(userGroupIdDeserializer))
            addKeyDeserializer(UserGroupId::class.java, JacksonUtilsToKeyDeserializerClosure(userGroupIdDeserializer))

            addSerializer(JabberId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x7(RestConfigurationJackson2ObjectMapperBuilderClosure1x13))
            val jabberIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x14(JabberId)
            addDeserializer(JabberId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x7(jabberIdDeserializer))
            addKeyDeserializer(JabberId::class.java, JacksonUtilsToKeyDeserializerClosure(jabberIdDeserializer))

            addSerializer(ChatMessageAttachmentId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x8(RestConfigurationJackson2ObjectMapperBuilderClosure1x15))
            val chatMessageAttachmentIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x16(ChatMessageAttachmentId)
            addDeserializer(ChatMessageAttachmentId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x8(chatMessageAttachmentIdDeserializer))
            addKeyDeserializer(ChatMessageAttachmentId::class.java, JacksonUtilsToKeyDeserializerClosure(chatMessageAttachmentIdDeserializer))

            addSerializer(DriveDocumentId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x9(RestConfigurationJackson2ObjectMapperBuilderClosure1x17))
            val driveDocumentIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x18(DriveDocumentId)
            addDeserializer(DriveDocumentId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x9(driveDocumentIdDeserializer))
            addKeyDeserializer(DriveDocumentId::class.java, JacksonUtilsToKeyDeserializerClosure(driveDocumentIdDeserializer))

            addSerializer(DriveDocumentVersionId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x10(RestConfigurationJackson2ObjectMapperBuilderClosure1x19))
            val driveDocumentVersionIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x20(DriveDocumentVersionId)
            addDeserializer(DriveDocumentVersionId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x10(driveDocumentVersionIdDeserializer))
            addKeyDeserializer(DriveDocumentVersionId::class.java, JacksonUtilsToKeyDeserializerClosure(driveDocumentVersionIdDeserializer))

            // MobileImageId's deserializer is used as a value directly, while the other blocks
            // construct theirs from the type's companion.
            addSerializer(MobileImageId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x11(RestConfigurationJackson2ObjectMapperBuilderClosure1x21))
            val mobileImageIdDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x22
            addDeserializer(MobileImageId::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x11(mobileImageIdDeserializer))
            addKeyDeserializer(MobileImageId::class.java, JacksonUtilsToKeyDeserializerClosure(mobileImageIdDeserializer))

            // Instant gets explicit serializer and deserializer entries. Passing modules() to the
            // builder registers only the listed modules, so Spring's automatic registration of the
            // Java time module does not happen.
            addSerializer(Instant::class.java, InstantSerializer.INSTANCE)
            addDeserializer(Instant::class.java, InstantDeserializer.INSTANT)

            // MobileSyncToken follows the same write, read and map-key pattern as the identifier
            // types, even though it is not an id.
            addSerializer(MobileSyncToken::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x12(RestConfigurationJackson2ObjectMapperBuilderClosure1x23))
            val mobileSyncTokenDeserializer = RestConfigurationJackson2ObjectMapperBuilderClosure1x24(MobileSyncToken)
            addDeserializer(MobileSyncToken::class.java, RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x12(mobileSyncTokenDeserializer))
            addKeyDeserializer(MobileSyncToken::class.java, JacksonUtilsToKeyDeserializerClosure(mobileSyncTokenDeserializer))
        }

        // The Kotlin module lets Jackson call Kotlin constructors. Each feature disabled below
        // keeps JSON nulls and Kotlin objects from being rewritten into other values.
        val kotlinModule = KotlinModule.Builder().apply {
            // With these two features off, a JSON null for a collection or map property stays
            // null. It is not replaced by an empty collection, so such properties must be nullable
            // to accept null.
            disable(KotlinFeature.NullToEmptyCollection)
            disable(KotlinFeature.NullToEmptyMap)
            // A JSON null is passed to the constructor as null instead of falling back to the
            // parameter's default value. A non-null parameter with a default therefore fails on an
            // explicit null.
            disable(KotlinFeature.NullIsSameAsDefault)
            // Without singleton support, reading a Kotlin object declaration does not resolve back
            // to the canonical instance.
            disable(KotlinFeature.SingletonSupport)
            // Null elements inside collections of non-null element types are not rejected during
            // reading.
            disable(KotlinFeature.StrictNullChecks)
        }.build()
        // modules() sets the complete module list, so any further module must be added here.
        // Instant is written as an ISO-8601 string rather than a number. If a number is read, it
        // is taken as milliseconds rather than seconds with a nanosecond fraction, so 1500 means
        // 1.5 seconds after the epoch.
        return builder
            .modules(module, kotlinModule)
            .featuresToDisable(
                SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,
                SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
                DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS
            )
    }

    // Runs on every controller's WebDataBinder because the class is controller advice. It lets
    // request parameters and path variables of these types be converted from strings.
    @InitBinder
    fun initBinder(binder: WebDataBinder) {
        // Each editor receives the type's companion, which the editor uses to convert between the
        // type and its text form. JabberId and MobileImageId have JSON handlers above but no
        // editor here.
        binder.registerCustomEditor(ChatId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure(ChatId))
        binder.registerCustomEditor(ChatMessageAttachmentId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure2(ChatMessageAttachmentId))
        binder.registerCustomEditor(ChatMessageId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure3(ChatMessageId))
        binder.registerCustomEditor(DriveDocumentId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure4(DriveDocumentId))
        binder.registerCustomEditor(DriveDocumentVersionId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure5(DriveDocumentVersionId))
        binder.registerCustomEditor(ParticipantId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure6(ParticipantId))
        binder.registerCustomEditor(ProfileId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure7(ProfileId))
        binder.registerCustomEditor(TenantId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure8(TenantId))
        binder.registerCustomEditor(UserGroupId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure9(UserGroupId))
        binder.registerCustomEditor(MobileSyncToken::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure10(MobileSyncToken))
    }

    // Holds a reified helper that registers an editor from a pair of conversion functions.
    companion object
    {
        // The function is inline with reified T so that T::class.java resolves to the concrete
        // type at each call site. fromText and toText are noinline because they are stored in the
        // editor object rather than called inline. apply returns the same binder, which allows
        // chained registrations.
        private inline fun <reified T> WebDataBinder.registerEditor(
            noinline fromText: (String) -> T,
            noinline toText: (T) -> String
        ) = apply {
            // The editor built here holds both conversion directions, so binding a value and
            // rendering it back to text use the same function pair.
            val editor = RestConfigurationCompanionRegisterEditorEditorClosure1x1(fromText, toText)
            // Registration is keyed by the erased class, so generic parameters of T do not
            // distinguish editors. A later registration for the same class replaces an earlier
            // one.
            registerCustomEditor(T::class.java, editor)
        }
    }
}
