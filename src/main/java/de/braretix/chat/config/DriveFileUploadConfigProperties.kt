/*
 * Binds just.drive.upload.upload-max-file-size as a raw string and turns it into a DataSize only
 * when read, falling back to 250 MB when unset.
 */
package de.braretix.chat.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration
import org.springframework.util.unit.DataSize

@Configuration
@ConfigurationProperties(prefix = "just.drive.upload")
class DriveFileUploadConfigProperties {
    /**
     * Maximum allowed file upload size.
     *
     * Defaults to 250MB
     */
    private var uploadMaxFileSize: String? = null

    /**
     * Parses on every call, so "10MB" gives 10 megabytes, a number without a unit counts as bytes,
     * and malformed text throws IllegalArgumentException here, not at binding.
     */
    fun getUploadMaxFileSize(): DataSize = uploadMaxFileSize?.let(DataSize::parse) ?: DEFAULT_UPLOAD_MAX_FILE_SIZE

    fun setUploadMaxFileSize(newFileSize: String?) {
        uploadMaxFileSize = newFileSize
    }

    companion object {
        private val DEFAULT_UPLOAD_MAX_FILE_SIZE: DataSize = DataSize.ofMegabytes(250)
    }
}
