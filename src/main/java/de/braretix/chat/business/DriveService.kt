/*
 * Uploads chat attachments to a drive service over HTTP and builds the URLs used to download,
 * preview and stream them. Files first go to temporary storage, then become attachment records
 * passed to a caller callback, and are then moved to a target item. Uploads use the upload client,
 * while the move and delete calls use the internal client and the video token request uses the
 * gateway client. The move must come after the upload, because it sends the temporary ids the
 * upload returned.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.business.model.drive.DriveTempFile
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.PersistFilesException
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ImageSize
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.buildUri
import de.braretix.chat.util.createMultipartFilesPayload
import de.braretix.chat.util.getDefaultSize
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.body
import org.springframework.web.multipart.MultipartFile
import java.net.URI

@Service
class DriveService(
    @Value("\${just.drive.api.url}") private val driveApiUrl: String,
    @Value("\${just.drive.internal}") private val driveInternalApiUrl: String,
    @Qualifier("apiGatewayRestClient") private val apiGatewayRestClient: RestClient,
    @Qualifier("internalApiRestClient") private val internalApiRestClient: RestClient,
    @Qualifier("driveFileUploadRestClient") private val driveFileUploadRestClient: RestClient
) {
    /**
     * Both internal URLs are built once, from the injected base URL, when the service is
     * constructed.
     */
    private val persistTemporaryFilesUrl = "$driveInternalApiUrl/tmp/move"
    private val uploadTemporaryFilesUrl = "$driveInternalApiUrl/tmp/upload"

    fun <T> uploadFiles(
        files: List<MultipartFile>, targetItemId: String, creator: ProfileId, callback: (List<DriveAttachment>) -> T
    ): T {
        val uploadedFiles = uploadTempFiles(files, creator)
        // zip pairs items by index and stops at the shorter list, so each temp file is matched
        // with the input file at the same position; this assumes the response keeps input order.
        val attachments = uploadedFiles.zip(files).map { (uploadedFile, origFile) ->
            uploadedFile.toDriveAttachment(origFile)
        }
        // The callback runs before the files are moved. If it throws, the files are never
        // persisted. If persisting fails, the callback's side effects remain but its result is not
        // returned.
        val result = callback(attachments)
        persistFiles(uploadedFiles, targetItemId, creator)
        return result
    }

    fun deleteFiles(ids: List<DriveDocumentId>, deleter: ProfileId) {
        // Each id gets its own URL with the deleting profile as a query parameter; an empty list
        // sends no requests.
        val driveApiUrls = ids.map {
            "$driveInternalApiUrl/file/${it.value}/delete" +
                    "?deletingUser=${deleter.value}"
        }
        // Deletes run one after another, so an exception from one request skips the ids after it.
        driveApiUrls.forEach {
            internalApiRestClient
                .delete()
                .uri(it)
                .retrieve()
                .toBodilessEntity()
        }
    }

    fun downloadFileUrl(id: DriveDocumentId) = "$driveApiUrl/documents/${id.value}/download"

    /**
     * The width and height from the size are passed to buildUri next to the thumbnail path.
     */
    fun downloadFileThumbnailUri(id: DriveDocumentId, size: ImageSize): URI {
        val uri = "$driveApiUrl/previews/thumbnail/${id.value}"
        val params = mapOf("width" to size.width, "height" to size.height)
        return buildUri(uri, params)
    }

    fun downloadFilePreviewUrl(id: DriveDocumentId) = "$driveApiUrl/previews/previewImage/${id.value}/latest"
    fun getVideoStreamUrl(id: DriveDocumentId) = "$driveApiUrl/previews/embed/${id.value}/latest"

    fun getUnauthorizedVideoUrl(id: DriveDocumentId): String {
        // A null response body becomes a NotFoundException instead of a URL containing a null
        // token.
        val response = apiGatewayRestClient
            .get()
            .uri("$driveApiUrl/previews/preview/${id.value}/accessToken")
            .retrieve()
        // the token is returned quoted, so the surrounding quotes are stripped
        val videoToken = response
            .body<String>()?.trim('\"') ?: throw NotFoundException("Empty response body")
        return "/drive/api/unauthenticated/previewVideoFile/$videoToken"
    }

    private fun uploadTempFiles(files: List<MultipartFile>, creator: ProfileId): List<DriveTempFile> {
        // The files are sent as a multipart part named "files", and the owner id is added as an
        // extra form field.
        val postData = createMultipartFilesPayload("files", files)
        postData.add("ownerId", creator.value)

        val request = driveFileUploadRestClient
            .post()
            .uri(uploadTemporaryFilesUrl)
            .body(postData)

        val response = request.retrieve()
        // Each returned DriveTempFile is expected to describe one uploaded file; a null body
        // throws NotFoundException.
        return response.body<List<DriveTempFile>>() ?: throw NotFoundException("Empty response body")
    }

    private fun persistFiles(filesToPersist: List<DriveTempFile>, targetItemId: String, creator: ProfileId) {
        // A LinkedHashSet keeps the upload order and removes any duplicate temp ids before they
        // are sent.
        val idsToPersists = filesToPersist.mapTo(LinkedHashSet(filesToPersist.getDefaultSize()), DriveTempFile::id)
        internalApiRestClient.post().uri(persistTemporaryFilesUrl)
            .body(
                mapOf(
                    "targetItemId" to targetItemId,
                    "tempFileIds" to idsToPersists,
                    "ownerId" to creator.value
                )
            )
            .retrieve().onStatus({ !it.is2xxSuccessful() }) { _, response ->
                throw PersistFilesException(idsToPersists, response.statusCode)
            }
            .toBodilessEntity()
    }

    companion object {
        /**
         * The temporary id is reused as the attachment id, document id and version id. Byte size
         * comes from the original file, and height and width stay null when getImageSize returns
         * null.
         */
        private fun DriveTempFile.toDriveAttachment(file: MultipartFile): DriveAttachment {
            val size = ImageSize.getImageSize(file)
            return DriveAttachment(
                id,
                name,
                contentType,
                DriveDocumentId(id),
                DriveDocumentVersionId(id),
                file.size,
                size?.height,
                size?.width
            )
        }
    }
}
