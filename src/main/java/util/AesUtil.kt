/*
 * Decrypts Base64 text with AES in ECB mode with PKCS5 padding, using the UTF-8 bytes of a
 * 16-character key; every failure path prints or logs and returns null rather than throwing.
 */
package util

import android.util.Base64

import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import timber.log.Timber

object AesUtil {

    //解密
    @Throws(Exception::class)
    fun decrypt(sSrc: String?, sKey: String?): String? {
        if (sKey == null) {
            return null
        }
        try {
            // 判断Key是否正确
            if (sKey.length != 16) {
                System.out.print("Key\u957f\u5ea6\u4e0d\u662f16\u4f4d") //"Key长度不是16位"
                return null
            }
            // The length check counts characters, not bytes, so only an ASCII key is sure to give
            // the 16 bytes that AES-128 uses.
            val raw = sKey.toByteArray(charset("utf-8"))
            val skeySpec = SecretKeySpec(raw, "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding") //"算法/模式/补码方式"
            cipher.init(Cipher.DECRYPT_MODE, skeySpec)
            val encrypted1: ByteArray = Base64.decode(sSrc, Base64.NO_WRAP) //先用base64解码
            // Padding or block-size errors caused by bad ciphertext or a wrong key end up in this
            // inner catch and return null.
            try {
                val original = cipher.doFinal(encrypted1)
                return String(original, charset("utf-8"))
            } catch (e: Exception) {
                println(e.toString())
                return null
            }
        } catch (ex: Exception) {
            println(ex.toString())
            Timber.tag("--->").e("decrypt exception: ${ex.message}")
            return null
        }
    }

}
