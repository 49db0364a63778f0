package de.braretix.chat.business.model.xmpp

/** A command body of the ejabberd REST API. */
sealed interface XmppPayload
