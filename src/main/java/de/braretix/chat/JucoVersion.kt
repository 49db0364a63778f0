package de.braretix.chat

/**
 * The version of this program.
 */
object JucoVersion {
    /**
     * A compile-time constant, so callers inline the value when compiled.
     */
    const val VALUE = "26.2.1-4923"
}
