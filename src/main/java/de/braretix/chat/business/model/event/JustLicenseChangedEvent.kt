/*
 * Carries only its source, so listeners learn nothing beyond the fact that it fired.
 */
package de.braretix.chat.business.model.event

data class JustLicenseChangedEvent(val source: Any)
