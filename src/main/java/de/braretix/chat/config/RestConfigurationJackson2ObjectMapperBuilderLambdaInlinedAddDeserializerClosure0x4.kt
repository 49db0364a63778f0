/*
 * Jackson deserializer for ProfileId: the current token's text goes to the supplied converter, and
 * any exception the converter throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ProfileId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x4(private val toJsonDeserializer: (String) -> ProfileId) : JsonDeserializer<ProfileId>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
    return toJsonDeserializer(p.text)
  }

}
