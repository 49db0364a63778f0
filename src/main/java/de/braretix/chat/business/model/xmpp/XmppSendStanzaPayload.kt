/*
 * Command body carrying a ready-made stanza string, with the two ids serialized as from and to.
 */
package de.braretix.chat.business.model.xmpp

import com.fasterxml.jackson.annotation.JsonProperty

data class XmppSendStanzaPayload(
    @get:JsonProperty("from") val accountLocalpart: String,
    @get:JsonProperty("to") val domainRecipient: String,
    val stanza: String,
) : XmppPayload
