/*
 * Jackson deserializer that produces a MobileSyncToken from the current token's text through the
 * string converter given to the constructor.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.mobile.model.MobileSyncToken

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x12(private val toJsonDeserializer: (String) -> MobileSyncToken) :
    JsonDeserializer<MobileSyncToken>() {
    /**
     * No parsing or checking happens here; all validation of the text rests with the converter.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MobileSyncToken =
        toJsonDeserializer(p.text)
}
