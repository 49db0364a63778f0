/*
 * Jackson deserializer that turns the current token's text into a UserGroupId through the
 * converter supplied at construction.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.UserGroupId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x6(private val toJsonDeserializer: (String) -> UserGroupId) :
    JsonDeserializer<UserGroupId>() {
    /**
     * A JSON string token reaches the converter without its quotes, and the converter is called
     * once per value.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId =
        toJsonDeserializer(p.text)
}
