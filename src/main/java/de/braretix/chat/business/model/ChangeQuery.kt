package de.braretix.chat.business.model

import java.time.Instant

/**
 * Either a full load (All) or only the changes since an instant (Changed).
 */
sealed class ChangeQuery {
    object All : ChangeQuery()

    /** Changes since [since]; [uncertain] when the caller cannot be sure its state of [since] is complete. */
    data class Changed(val since: Instant, val uncertain: Boolean = false) : ChangeQuery()

    companion object {
        /**
         * Just reads uncertain under another name.
         */
        val Changed.includeUncertain: Boolean
            get() = uncertain
    }
}
