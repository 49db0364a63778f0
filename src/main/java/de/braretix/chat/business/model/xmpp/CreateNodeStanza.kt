/*
 * Renders a pubsub create-node request for nodeName as a set IQ, escaping the name before it goes
 * into the node attribute.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.PUBSUB_NAMESPACE
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.escapeXml
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.iq

data class CreateNodeStanza(val nodeName: String) : XmppStanza {
    override fun toXMLString(): String =
        iq("<pubsub xmlns='$PUBSUB_NAMESPACE'><create node='${escapeXml(nodeName)}'/></pubsub>")
}
