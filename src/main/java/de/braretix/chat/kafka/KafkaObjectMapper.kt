/*
 * Builds one shared Jackson mapper that ignores unknown JSON properties and writes five identifier
 * types as JSON strings, then reads them back. For each type, the init block adds a serializer, a
 * value deserializer and a map key deserializer to a single SimpleModule. It registers that module
 * once all entries are in place. Profile identifiers round-trip through the two private base-10
 * helpers below, and the other types are read back with their companion's fromCanonicalId.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.toKeyDeserializer

/**
 * An [ObjectMapper] for serializing objects using Jackson
 */
internal object KafkaObjectMapper : ObjectMapper() {
    init {
        // Unknown properties in incoming JSON are skipped instead of raising an error, so payloads
        // with extra fields still map onto the model classes.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        val module = SimpleModule()

        // A ProfileId is written as a JSON string, not a number, so ProfileId(42) becomes "42".
        module.addSerializer(ProfileId::class.java, object : JsonSerializer<ProfileId>() {
            override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializerProvider) {
                gen.writeString(profileIdToString(value))
            }
        })
        (::profileIdFromString).let { deser ->
            module.addDeserializer(ProfileId::class.java, object : JsonDeserializer<ProfileId>() {
                override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
                    // p.text is the current token's text, so both the string "42" and the bare
                    // number 42 yield ProfileId(42).
                    return deser(p.text)
                }
            })
            // The same parse function backs the key deserializer, so ProfileId map keys, which
            // arrive as JSON field names, decode exactly like values.
            module.addKeyDeserializer(ProfileId::class.java, deser.toKeyDeserializer())
        }

        // Whatever text this serializer produces must be accepted by UserGroupId.fromCanonicalId
        // below, or a written value cannot be read back.
        KafkaObjectMapperClosure1x3.let { ser ->
            module.addSerializer(UserGroupId::class.java, object : JsonSerializer<UserGroupId>() {
                override fun serialize(value: UserGroupId, gen: JsonGenerator, serializers: SerializerProvider) {
                    gen.writeString(ser(value))
                }
            })
        }
        (UserGroupId.Companion::fromCanonicalId).let { deser ->
            module.addDeserializer(UserGroupId::class.java, object : JsonDeserializer<UserGroupId>() {
                override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId {
                    // Any exception thrown by fromCanonicalId propagates out of deserialize and
                    // fails the whole read.
                    return deser(p.text)
                }
            })
            module.addKeyDeserializer(UserGroupId::class.java, deser.toKeyDeserializer())
        }

        KafkaObjectMapperClosure1x5.let { ser ->
            module.addSerializer(TenantId::class.java, object : JsonSerializer<TenantId>() {
                override fun serialize(value: TenantId, gen: JsonGenerator, serializers: SerializerProvider) {
                    gen.writeString(ser(value))
                }
            })
        }
        (TenantId.Companion::fromCanonicalId).let { deser ->
            module.addDeserializer(TenantId::class.java, object : JsonDeserializer<TenantId>() {
                override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId {
                    return deser(p.text)
                }
            })
            module.addKeyDeserializer(TenantId::class.java, deser.toKeyDeserializer())
        }

        KafkaObjectMapperClosure1x7.let { ser -> module.addSerializer(ChatMessageId::class.java, object : JsonSerializer<ChatMessageId>() {
            override fun serialize(value: ChatMessageId, gen: JsonGenerator, serializers: SerializerProvider) {
                gen.writeString(ser(value))
            }
        }) }
        (ChatMessageId.Companion::fromCanonicalId).let { deser ->
            module.addDeserializer(ChatMessageId::class.java, object : JsonDeserializer<ChatMessageId>() {
                override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageId {
                    return deser(p.text)
                }
            })
            module.addKeyDeserializer(ChatMessageId::class.java, deser.toKeyDeserializer())
        }

        KafkaObjectMapperClosure1x9.let { ser ->
            module.addSerializer(SearchId::class.java, object : JsonSerializer<SearchId>() {
                override fun serialize(value: SearchId, gen: JsonGenerator, serializers: SerializerProvider) {
                    gen.writeString(ser(value))
                }
            })
        }
        (SearchId.Companion::fromCanonicalId).let { deser ->
            module.addDeserializer(SearchId::class.java, object : JsonDeserializer<SearchId>() {
                override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SearchId {
                    return deser(p.text)
                }
            })
            module.addKeyDeserializer(SearchId::class.java, deser.toKeyDeserializer())
        }

        // Registration comes last because the module's entries are handed to the mapper when it is
        // registered, so additions made afterwards would be ignored.
        registerModule(module)
    }


    private fun profileIdToString(id: ProfileId): String {
        // Produces the signed decimal text of the value, so ProfileId(-7) gives "-7".
        return id.value.toString(10)
    }

    private fun profileIdFromString(stringValue: String): ProfileId {
        // Text that is not a base-10 Long, such as "12a" or a number above Long.MAX_VALUE, throws
        // NumberFormatException.
        return ProfileId(stringValue.toLong())
    }
}
