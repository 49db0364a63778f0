package de.braretix.chat.business.model.xmpp

import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.PUBSUB_NAMESPACE
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.escapeXml
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.iq

/** Publishes [payload] (JSON) to the pubsub node [nodeName] as a XEP-0335 JSON container. */
data class PublishItemStanza(val nodeName: String, val payload: String) : XmppStanza {
    /**
     * The JSON goes in as escaped text content, so its quotes are sent as &quot; and read back as
     * quotes by an XML parser.
     */
    override fun toXMLString(): String =
        iq(
            "<pubsub xmlns='$PUBSUB_NAMESPACE'><publish node='${escapeXml(nodeName)}'><item>" +
                "<json xmlns='urn:xmpp:json:0'>${escapeXml(payload)}</json></item></publish></pubsub>"
        )
}
