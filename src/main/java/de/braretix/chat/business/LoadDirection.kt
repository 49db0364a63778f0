/*
 * Two-valued choice between loading OLDER or NEWER entries.
 */
package de.braretix.chat.business

enum class LoadDirection {
    OLDER,
    NEWER,
}
