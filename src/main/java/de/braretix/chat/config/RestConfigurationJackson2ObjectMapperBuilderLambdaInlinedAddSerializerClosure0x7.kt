/*
 * Writes a JabberId as a JSON string built by the supplied conversion function; the JabberId
 * deserializer above reads such text back through its own function.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.business.model.xmpp.JabberId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x7(private val toJsonSerializer: (JabberId) -> String) : JsonSerializer<JabberId>() {

  override fun serialize(value: JabberId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toJsonSerializer(value))
  }

}
