/*
 * Single shared function object that returns a profile's fullName.
 */
package de.braretix.chat.search

import de.braretix.chat.business.model.Profile

internal object ChatSolrIndexDataLoaderLoadFullDataDocumentsClosure1x2 : (Profile) -> CharSequence by Profile::fullName
