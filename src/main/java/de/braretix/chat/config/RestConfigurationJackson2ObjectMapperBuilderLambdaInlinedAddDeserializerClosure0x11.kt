/*
 * Jackson deserializer for MobileImageId; deserialize reads the current token's text and returns
 * the injected converter's result for it.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.mobile.model.MobileImageId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x11(private val toJsonDeserializer: (String) -> MobileImageId) :
    JsonDeserializer<MobileImageId>() {
    /**
     * Any exception thrown by the converter propagates out of deserialize unchanged, since nothing
     * here catches it.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MobileImageId =
        toJsonDeserializer(p.text)
}
