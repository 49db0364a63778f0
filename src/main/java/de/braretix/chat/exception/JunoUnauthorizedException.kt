/*
 * Runtime exception with a fixed message for a rejected Juno access token.
 */
package de.braretix.chat.exception

class JunoUnauthorizedException : RuntimeException("Juno rejected the access token")
