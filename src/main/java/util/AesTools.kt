package util

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The encoding counterpart of AesUtil.decrypt, with the app's key, so the backend can read what
 * the app uploads.
 */
object AesTools {

    const val KEY = "kUV7qCxlZ5imOis2"

    fun encrypt(sSrc: String): String {
        // The key is used as raw UTF-8 bytes in ECB with PKCS5 padding, so decryption must use the
        // same mode and key.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "AES"))
        // NO_WRAP keeps the text on one line, so it travels as a single form value.
        return Base64.encodeToString(cipher.doFinal(sSrc.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
