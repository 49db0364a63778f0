/*
 * Unchecked XMPP failure with a message and an optional cause.
 */
package de.braretix.chat.exception

class XmppException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
