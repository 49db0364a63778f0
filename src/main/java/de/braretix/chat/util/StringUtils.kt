/*
 * Reduces a content type to its media type, so "Text/HTML; charset=UTF-8" becomes "text/html";
 * Locale.ROOT keeps lowercasing independent of the default locale.
 */
package de.braretix.chat.util

import java.util.Locale

fun String.normalizeContentType(): String = substringBefore(';').trim().lowercase(Locale.ROOT)
