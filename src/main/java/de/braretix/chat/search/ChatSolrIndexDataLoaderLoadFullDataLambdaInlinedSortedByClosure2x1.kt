/*
 * Comparator that orders profiles by fullName, ascending, using compareValues.
 */
package de.braretix.chat.search

import de.braretix.chat.business.model.Profile

internal class ChatSolrIndexDataLoaderLoadFullDataLambdaInlinedSortedByClosure2x1 : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int = compareValues(a.fullName, b.fullName)
}
