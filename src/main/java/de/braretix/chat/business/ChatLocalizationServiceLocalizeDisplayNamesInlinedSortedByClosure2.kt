package de.braretix.chat.business

import de.braretix.chat.model.ParticipantId

internal class ChatLocalizationServiceLocalizeDisplayNamesInlinedSortedByClosure2<T : ParticipantId> : Comparator<T> {
    /**
     * Orders participant ids by their canonical id.
     */
    override fun compare(a: T, b: T): Int = compareValues(a.toCanonicalId(), b.toCanonicalId())
}
