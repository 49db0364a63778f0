/*
 * Supplies controller parameters of type AuthorizationContext from the current Spring Security
 * authentication. It accepts only a JwtAuthenticationToken: the profile ID comes from its
 * principal and the tenant ID from the "tenantId" custom claim, and the locale comes from the
 * LocaleResolver or falls back to the application default. The authorizationService is passed into
 * the context unchanged. Every failure path throws UnauthorizedException. A missing login or
 * missing claim gets a specific message, while unknown token types and unparsable IDs are logged
 * and get a generic message.
 */
package de.braretix.chat.config

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.exception.UnauthorizedException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.jwtfilter.JwtAuthenticationToken

import jakarta.servlet.http.HttpServletRequest

import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.LocaleResolver

class AuthorizationContextResolver(
    private val authorizationService: AuthorizationService,
    private val localeResolver: LocaleResolver,
) : HandlerMethodArgumentResolver {
    companion object {
        private val LOG = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)
    }

    override fun supportsParameter(parameter: MethodParameter): Boolean {
        // Exact class equality, so a parameter declared as a subtype or supertype of
        // AuthorizationContext is not handled here.
        return AuthorizationContext::class.java == parameter.parameterType
    }

    @Throws(UnauthorizedException::class)
    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?,
    ): AuthorizationContext {
        // No authentication in the security context means the caller is not logged in.
        val authentication = SecurityContextHolder.getContext().authentication
            ?: throw UnauthorizedException("You must be logged in to perform this request")
        return if (authentication is JwtAuthenticationToken) {
            val httpServletRequest = webRequest.getNativeRequest(HttpServletRequest::class.java)
            // Falls back to the default locale both when the request is not a servlet request and
            // when the resolver yields null.
            val locale = if(httpServletRequest != null) {
                localeResolver.resolveLocale(httpServletRequest) ?: ApplicationConfiguration.DEFAULT_LOCALE
            }
            else {
                ApplicationConfiguration.DEFAULT_LOCALE
            }
            AuthorizationContext(
                profileId(authentication),
                tenantId(authentication),
                locale,
                authorizationService,
            )
        } else {
            // Only the class name is logged, not the token itself.
            LOG.warn("We received an unknown type of authentication: " + authentication.javaClass.name)
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun profileId(authentication: JwtAuthenticationToken): ProfileId {
        // The principal's string form is treated as the canonical ID; only IllegalStateException
        // from parsing is turned into UnauthorizedException, and any other exception passes
        // through.
        val canonicalId = authentication.principal.toString()
        return try {
            ProfileId.fromCanonicalId(canonicalId)
        } catch (_: IllegalStateException) {
            LOG.warn("We received an unparsable profile ID: '$canonicalId'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun tenantId(authentication: JwtAuthenticationToken): TenantId {
        // A token without the claim is rejected before parsing; a present claim of any type is
        // parsed through its toString.
        val tenantId = authentication.customJwtClaims["tenantId"]
            ?: throw UnauthorizedException("You must be logged in a valid tenant")
        return try {
            TenantId.fromCanonicalId(tenantId.toString())
        } catch (_: IllegalStateException) {
            LOG.warn("We received an unparsable tenant ID: '$tenantId'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }
}
