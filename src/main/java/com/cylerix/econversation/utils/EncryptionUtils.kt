/*
 * Decrypts a Base64 string with AES in CBC mode with PKCS5 padding, using the built-in default key
 * and IV strings unless others are passed.
 */
package com.cylerix.econversation.utils

import android.util.Base64

import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptionUtils {
    companion object {
        fun decrypt(encrypted: String, key: String = "AES_KEY_16_BYTES", initVector: String = "AES_IV_16_BYTES_"): String {
            try {
                val iv = IvParameterSpec(initVector.toByteArray(Charset.forName("UTF-8")))
                val skeySpec = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv)
                val decoded = Base64.decode(encrypted, Base64.DEFAULT)
                val original = cipher.doFinal(decoded)

                // String(original) decodes with the platform default charset, not the UTF-8 used
                // for the key and IV.
                return String(original)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Any failure, such as bad Base64, a key of the wrong length or bad padding, ends
            // here, so callers get an empty string rather than an exception.
            return ""
        }
    }
}
