/*
 * Registers a type on a Jackson SimpleModule as a plain JSON string, using caller-given functions
 * to write and read it.
 */
package de.braretix.chat.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule

/**
 * T is reified so its class can be handed to Jackson; the lambda is crossinline because it runs
 * inside the anonymous serializer object.
 */
inline fun <reified T : Any> SimpleModule.addSerializer(crossinline serializer: (T) -> String): SimpleModule =
  addSerializer(T::class.java, object : JsonSerializer<T>() {
    override fun serialize(value: T, gen: JsonGenerator, serializers: SerializerProvider) {
      gen.writeString(serializer(value))
    }
  })

/**
 * The function is noinline because it is also stored in a key deserializer, so T is read from
 * strings both as JSON values and as map keys.
 */
inline fun <reified T : Any> SimpleModule.addDeserializer(noinline deserializer: (String) -> T): SimpleModule =
  addDeserializer(T::class.java, object : JsonDeserializer<T>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T = deserializer(p.text)
  }).addKeyDeserializer(T::class.java, deserializer.toKeyDeserializer())

fun ((String) -> Any?).toKeyDeserializer(): KeyDeserializer = JacksonUtilsToKeyDeserializerClosure(this)
