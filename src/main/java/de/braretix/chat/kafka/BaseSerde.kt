/*
 * Base Kafka Serde built from two abstract byte conversions; null data passes through as null
 * without reaching them, and the topic argument is ignored.
 */
package de.braretix.chat.kafka

import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer
import kotlin.reflect.KClass

abstract class BaseSerde<T : Any>(val type: KClass<T>) : Serde<T> {

    abstract fun serialize(data: T): ByteArray

    abstract fun deserialize(data: ByteArray): T?

    override fun serializer(): Serializer<T> = Serializer { _, data -> data?.let(::serialize) }

    override fun deserializer(): Deserializer<T> = Deserializer { _, data -> data?.let(::deserialize) }
}
