/*
 * Helpers for Spring's RestClient: reading a typed body or throwing NotFoundException, building
 * URIs whose query values are expanded from a map, packing uploaded files into a multipart body,
 * and building a redirect response with a Location header.
 */
package de.braretix.chat.util

import de.braretix.chat.business.model.drive.MultipartFileResource
import de.braretix.chat.exception.NotFoundException
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.web.client.RestClient
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.util.UriComponentsBuilder
import java.net.URI

/**
 * The anonymous ParameterizedTypeReference keeps generic arguments of T, such as List<Foo>, at
 * runtime; a null body becomes NotFoundException.
 */
inline fun <reified T : Any> RestClient.ResponseSpec.bodyOrNotFound(): T =
  body(object : ParameterizedTypeReference<T>() {})
    ?: throw NotFoundException("Empty response body")

fun buildUri(baseUrl: String, params: Map<String, Any> = emptyMap(), config: UriComponentsBuilder.() -> Unit = {}): URI =
  UriComponentsBuilder.fromUriString(baseUrl).apply {
    config(this)
    for (name in params.keys) {
      // Each value is added as a {name} placeholder that build(params) fills in and encodes; for
      // example, params mapOf("q" to "a b") gives ?q=a%20b.
      queryParam(name, "{$name}")
    }
  }
    .build(params)

fun createMultipartFilesPayload(name: String, files: List<MultipartFile>): MultiValueMap<String, Any> =
  LinkedMultiValueMap<String, Any>().apply {
    for (file in files) {
      val headers = HttpHeaders().apply {
        // A file without a content type gets no Content-Type header on its part.
        file.contentType?.let { set(HttpHeaders.CONTENT_TYPE, it) }
      }
      // All files share one part name, so they arrive as repeated parts of the same field.
      add(name, HttpEntity(MultipartFileResource(file), headers))
    }
  }

fun <T : Any> redirectTo(url: String, sameHost: Boolean = false, httpStatus: HttpStatus = HttpStatus.SEE_OTHER) =
  ResponseEntity<T>(
    HttpHeaders().apply {
      location = buildUri(url) {
        if (sameHost) {
          // Clearing the host and scheme leaves a relative Location such as /chat/1, so the client
          // stays on the host it used.
          host(null)
          scheme(null)
        }
      }
    },
    httpStatus,
  )
