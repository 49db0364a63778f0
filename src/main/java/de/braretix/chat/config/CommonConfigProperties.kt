package de.braretix.chat.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

/**
 * Bound from properties under the "just" prefix, for example just.license.
 */
@Configuration
@ConfigurationProperties(prefix = "just")
class CommonConfigProperties {
    /**
     * The Just licence key, sent to Juno to log in. Not set: Juno is not asked.
     */
    var license: String? = null
}
