/*
 * Computes MD5, SHA-256 and SHA-512 digests of strings or bytes, optionally as uppercase hex, and
 * AES-encrypts text into Base64. String inputs become bytes through Kotlin's UTF-8 toByteArray and
 * then pass to hashTemplate, and the hex variants feed that digest into bytes2HexString. Failures
 * surface as null instead of exceptions.
 */
package cn.valvatro.cdam.util

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 加密算法
 */
object EncryptUtils {
    fun encryptMD5ToString(data: String): String? {
        return encryptMD5ToString(data.toByteArray())
    }

    /**
     * MD5加密
     */
    fun encryptMD5ToString(data: ByteArray): String? {
        return bytes2HexString(encryptMD5(data))
    }

    fun encryptMD5(data: ByteArray): ByteArray? {
        return hashTemplate(data, "MD5")
    }

    fun encryptSHA256ToString(data: String): String? {
        return encryptSHA256ToString(data.toByteArray())
    }

    fun encryptSHA512ToString(data: ByteArray): String? {
        return bytes2HexString(encryptSHA512(data))
    }

    fun encryptSHA256ToString(data: ByteArray): String? {
        return bytes2HexString(encryptSHA256(data))
    }

    fun encryptSHA512(data: ByteArray): ByteArray? {
        return hashTemplate(data, "SHA512")
    }

    fun encryptSHA256(data: ByteArray): ByteArray? {
        return hashTemplate(data, "SHA256")
    }

    /**
     * Returns the digest for the named algorithm, or null after printing the stack trace if no
     * provider supports it; bytes2HexString then passes that null through.
     */
    private fun hashTemplate(data: ByteArray, algorithm: String): ByteArray? {
        try {
            val md = MessageDigest.getInstance(algorithm)
            md.update(data)
            return md.digest()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Uppercase digits, so a byte 0x3F is written as "3F".
     */
    private val hexDigits = charArrayOf(
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F')

    private fun bytes2HexString(bytes: ByteArray?): String? {
        if (bytes == null) return null
        val len = bytes.size
        if (len <= 0) return null
        // Each byte becomes two chars, so the buffer is twice the input length; a null or empty
        // array returns null before this point.
        val ret = CharArray(len shl 1)
        var i = 0
        var j = 0
        while (i < len) {
            // High nibble first: for byte 0xA7 (-89), toInt gives the sign-extended 0xFFFFFFA7,
            // ushr 4 then masking with 0x0f leaves 10, which maps to 'A'; the low nibble 7 maps to
            // '7', giving "A7".
            ret[j++] =
                    hexDigits[(bytes[i]).toInt() ushr 4 and 0x0f]
            ret[j++] = hexDigits[(bytes[i]).toInt() and 0x0f]
            i++
        }
        return String(ret)
    }

    fun aesEncode(originalTxt: String, keyHexTxt: String): String? {
        try {
            // The key is the raw bytes of keyHexTxt, so their length must be 16, 24 or 32 or init
            // throws; any exception is printed and null is returned.
            val keySpec = SecretKeySpec(keyHexTxt.toByteArray(), "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            val encryptedText: ByteArray = cipher.doFinal(originalTxt.toByteArray())
            return Base64Utils.encodeToString(encryptedText)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
