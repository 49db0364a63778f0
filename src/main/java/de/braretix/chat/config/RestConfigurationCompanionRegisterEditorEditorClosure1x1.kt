/*
 * Adapts a pair of text conversion functions into a JavaBeans property editor for typed request
 * values.
 */
package de.braretix.chat.config

import java.beans.PropertyEditorSupport

internal open class RestConfigurationCompanionRegisterEditorEditorClosure1x1<T>(
    private val fromText: (String) -> T,
    private val toText: (T) -> String,
) : PropertyEditorSupport() {
    override fun setAsText(text: String) {
        value = fromText(text)
    }

    /**
     * A null value gives null text without calling toText.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getAsText(): String? = (value as T?)?.let(toText)
}
