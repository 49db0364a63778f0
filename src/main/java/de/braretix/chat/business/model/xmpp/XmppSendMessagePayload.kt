/*
 * Message command body; the two ids serialize as from and to, and type is always normal.
 */
package de.braretix.chat.business.model.xmpp

import com.fasterxml.jackson.annotation.JsonProperty

data class XmppSendMessagePayload(
    @get:JsonProperty("from") val accountLocalpart: String,
    @get:JsonProperty("to") val receiver: String,
    val subject: String,
    val body: String,
) : XmppPayload {
    val type: String
        get() = "normal"
}
