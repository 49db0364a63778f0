// Stands in for the permission client library: the permission service's answer for one role.
package de.braretix.permission.client.model

enum class AuthorizationResult {
    OK,
    NOT_FOUND,
    NOT_ALLOWED,
}
