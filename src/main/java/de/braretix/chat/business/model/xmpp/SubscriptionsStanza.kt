/*
 * Builds one owner request that sets the subscription of every listed JID on a pubsub node within
 * a single IQ.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.PUBSUB_NAMESPACE
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.escapeXml
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.iq

/** Sets the subscriptions of the pubsub node [nodeName] as its owner (XEP-0060 8.8.2). */
data class SubscriptionsStanza(val nodeName: String, val subscriptions: List<Subscription>) : XmppStanza {
    /**
     * Uses the owner namespace; each entry's JID text is escaped but its state value is not, and
     * an empty list yields an empty subscriptions element.
     */
    override fun toXMLString(): String =
        iq(
            "<pubsub xmlns='$PUBSUB_NAMESPACE#owner'><subscriptions node='${escapeXml(nodeName)}'>" +
                subscriptions.joinToString("") {
                    "<subscription jid='${escapeXml(it.jid.toString())}' subscription='${it.subscription.value}'/>"
                } +
                "</subscriptions></pubsub>"
        )
}
