package de.braretix.chat.mobile.util

import de.braretix.chat.mobile.model.MobilePushNotification.ApnsEncryptedContent
import de.braretix.chat.model.ProfileId
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * Encrypts the visible content of a push notification for the device's P-256 public key (Base64 X.509):
 * an ephemeral key pair per notification, ECDH, HKDF-SHA256 and AES-256-GCM. Each field is Base64(nonce || ciphertext);
 * the encapsulated key is the ephemeral public key (Base64 X.509).
 */
@Component
class MobilePushEncryption {
    private val random = SecureRandom()

    fun encryptContent(
        title: String,
        subtitle: String?,
        body: String,
        publicKey: String,
        userId: ProfileId,
    ): ApnsEncryptedContent? {
        return try {
            val recipientKey = KeyFactory.getInstance(EC)
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
            val ephemeralKeyPair = KeyPairGenerator.getInstance(EC)
                .apply { initialize(ECGenParameterSpec(CURVE), random) }
                .generateKeyPair()
            val sharedSecret = KeyAgreement.getInstance("ECDH").run {
                init(ephemeralKeyPair.private)
                doPhase(recipientKey, true)
                generateSecret()
            }
            val encapsulatedKey = ephemeralKeyPair.public.encoded
            val key = SecretKeySpec(hkdfSha256(sharedSecret, encapsulatedKey + recipientKey.encoded), "AES")
            ApnsEncryptedContent(
                title = encrypt(key, title),
                subtitle = subtitle?.let { encrypt(key, it) },
                body = encrypt(key, body),
                encapsulatedKey = Base64.getEncoder().encodeToString(encapsulatedKey),
            )
        } catch (e: GeneralSecurityException) {
            LOG.warn("Cannot encrypt push notification content for $userId", e)
            null
        } catch (e: IllegalArgumentException) {
            LOG.warn("Invalid push notification public key of $userId", e)
            null
        }
    }

    private fun encrypt(key: SecretKeySpec, text: String): String {
        val nonce = ByteArray(NONCE_LENGTH).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(MobilePushEncryption::class.java)
        private const val EC = "EC"
        private const val CURVE = "secp256r1"
        private const val NONCE_LENGTH = 12
        private const val TAG_LENGTH_BITS = 128
        private const val HMAC = "HmacSHA256"

        /** HKDF-SHA256 (RFC 5869) without salt, one 32-byte output block. */
        private fun hkdfSha256(inputKeyMaterial: ByteArray, info: ByteArray): ByteArray {
            val extract = Mac.getInstance(HMAC).apply { init(SecretKeySpec(ByteArray(32), HMAC)) }
            val pseudoRandomKey = extract.doFinal(inputKeyMaterial)
            val expand = Mac.getInstance(HMAC).apply { init(SecretKeySpec(pseudoRandomKey, HMAC)) }
            return expand.doFinal(info + byteArrayOf(1))
        }
    }
}
