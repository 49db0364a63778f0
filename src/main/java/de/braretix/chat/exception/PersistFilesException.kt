/*
 * Unchecked failure that keeps the file ids and HTTP status, both also shown in its message.
 */
package de.braretix.chat.exception

import org.springframework.http.HttpStatusCode

class PersistFilesException(val fileIds: Collection<Any>, val statusCode: HttpStatusCode) :
    RuntimeException("Persisting files $fileIds failed with status $statusCode")
