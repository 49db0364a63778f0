/*
 * Command payload without fields, shared as a single object instance.
 */
package de.braretix.chat.business.model.xmpp

object XmppConnectedUsersPayload : XmppPayload
