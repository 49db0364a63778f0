/*
 * Jackson deserializer for ParticipantId: the current token's text goes to the supplied converter,
 * and any exception the converter throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ParticipantId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x1(private val toJsonDeserializer: (String) -> ParticipantId) : JsonDeserializer<ParticipantId>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ParticipantId {
    return toJsonDeserializer(p.text)
  }

}
