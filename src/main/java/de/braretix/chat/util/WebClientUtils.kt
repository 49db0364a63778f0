/*
 * Proxies a WebClient response into a servlet response by copying the status and headers, then
 * streaming the body buffers to the servlet output stream. Connection, Content-Length and
 * Transfer-Encoding are dropped only for 4xx and 5xx upstream statuses. It also collects servlet
 * request headers into HttpHeaders and adds headers to an outgoing request.
 */
package de.braretix.chat.util

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.http.HttpHeaders
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToFlux
import reactor.core.publisher.Flux
import java.util.Locale.ENGLISH

/**
 * Names are stored in lowercase, so the check in shouldSkipHeader ignores the case of header
 * names.
 */
private val headersToSkip =
  setOf("Connection", "Content-Length", "Transfer-Encoding").map { it.lowercase(ENGLISH) }.toSet()

fun WebClient.RequestHeadersSpec<*>.exchangeToResponse(response: HttpServletResponse): Flux<DataBuffer> =
  exchangeToFlux { clientResponse ->
    val dataBuffers = clientResponse.bodyToFlux<DataBuffer>()
    val responseStatus = clientResponse.statusCode()

    // The status and headers are set before the body is written, because the servlet response
    // commits them once output is flushed.
    response.status = responseStatus.value()
    val headers = clientResponse.headers().asHttpHeaders()
    // For example, a 502 with Transfer-Encoding: chunked does not forward that header, but a 200
    // does.
    response.addHeaders(headers, responseStatus.is4xxClientError || responseStatus.is5xxServerError)

    // DataBufferUtils.write emits each buffer after writing it without releasing it, so doOnNext
    // releases it to avoid leaking pooled buffers.
    DataBufferUtils.write(
      dataBuffers, // Flux<DataBuffer>
      response.outputStream,
    ).doOnNext { DataBufferUtils.release(it) }
  }

fun WebClient.RequestHeadersSpec<*>.addHeaders(headers: HttpHeaders) = headers { it.addAll(headers) }

val HttpServletRequest.headers: HttpHeaders
  get() = HttpHeaders().also { headers ->
    for (name in headerNames.asIterator()) {
      // addAll keeps every value of a header that appears more than once.
      headers.addAll(name, getHeaders(name).toList())
    }
  }

private fun HttpServletResponse.addHeaders(
  headers: HttpHeaders,
  skipConnectionHeaders: Boolean
): HttpServletResponse {
  for ((name, values) in headers) {
    if (shouldSkipHeader(name, skipConnectionHeaders)) {
      continue
    }
    for (value in values) {
      addHeader(name, value)
    }
  }
  return this
}

private fun shouldSkipHeader(name: String, skipConnectionHeaders: Boolean): Boolean {
  if (skipConnectionHeaders) {
    if (name.lowercase(ENGLISH) in headersToSkip) {
      return true
    }
  }
  return false
}
