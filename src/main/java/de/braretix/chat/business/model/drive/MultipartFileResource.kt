/*
 * Adapts an uploaded MultipartFile to Spring's Resource abstraction by passing the stream,
 * filename and length calls through to the file, so it can be used where a Resource is expected.
 */
package de.braretix.chat.business.model.drive

import java.io.InputStream
import org.springframework.core.io.AbstractResource
import org.springframework.web.multipart.MultipartFile

class MultipartFileResource(private val file: MultipartFile) : AbstractResource() {
    override fun getDescription(): String = "MultipartFile [${file.originalFilename}]"

    override fun getInputStream(): InputStream = file.inputStream

    override fun getFilename(): String? = file.originalFilename

    override fun contentLength(): Long = file.size
}
