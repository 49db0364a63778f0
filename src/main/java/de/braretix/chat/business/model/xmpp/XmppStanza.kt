/*
 * Common contract and helpers for stanzas that are rendered as XML strings wrapped in set IQs.
 */
package de.braretix.chat.business.model.xmpp

import java.util.UUID

interface XmppStanza {
    fun toXMLString(): String

    companion object {
        const val PUBSUB_NAMESPACE = "http://jabber.org/protocol/pubsub"

        fun iq(content: String): String = "<iq type='set' id='${UUID.randomUUID()}'>$content</iq>"

        /**
         * Ampersand goes first: a<b becomes a&lt;b, whereas escaping & afterwards would turn it
         * into a&amp;lt;b.
         */
        fun escapeXml(text: String): String = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("'", "&apos;")
            .replace("\"", "&quot;")
    }
}
