/*
 * Builds Spring Data Sort objects with every given property in one direction.
 */
package de.braretix.chat.util

import org.springframework.data.domain.Sort

fun sortAsc(vararg properties: String): Sort = Sort.by(Sort.Direction.ASC, *properties)

fun sortDesc(vararg properties: String): Sort = Sort.by(Sort.Direction.DESC, *properties)
