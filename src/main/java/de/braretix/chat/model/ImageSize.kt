package de.braretix.chat.model

import org.springframework.web.multipart.MultipartFile
import javax.imageio.ImageIO

data class ImageSize(val width: Int, val height: Int) {
    companion object {
        fun getImageSize(file: MultipartFile): ImageSize? {
            if (file.contentType?.startsWith("image/") != true) {
                return null
            }
            return file.inputStream.use { ImageIO.read(it) }?.let { ImageSize(it.width, it.height) }
        }
    }
}
