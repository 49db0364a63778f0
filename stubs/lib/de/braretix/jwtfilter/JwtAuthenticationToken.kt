// Stands in for the platform's JWT filter library: the authentication it puts into the security context.
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken

class JwtAuthenticationToken(
    private val profileCanonicalId: String,
    val customJwtClaims: Map<String, Any>,
) : AbstractAuthenticationToken(emptyList()) {
    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): Any = profileCanonicalId

    override fun getCredentials(): Any? = null
}
