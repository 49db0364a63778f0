/*
 * Jackson deserializer for TenantId that passes the parser's current token text to the injected
 * converter and returns its result.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.TenantId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x5(private val toJsonDeserializer: (String) -> TenantId) :
    JsonDeserializer<TenantId>() {
    /**
     * The token text is handed over exactly as read, with no trimming.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId =
        toJsonDeserializer(p.text)
}
