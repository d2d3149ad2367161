/*
 * Encrypts text in layers of AES, one layer for each 32-character slice of a key, with Base64 text
 * passed from one layer to the next. encryptChain applies the slices in order and decryptChain
 * applies them in reverse, so both must be given the same key string. randomKey makes a key that
 * is exactly one slice long.
 */
package app.util

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesChainCipher {

    fun randomKey(): String {
        val random = SecureRandom()
        val key = buildString {
            // Each character comes from codes 32 to 127, so it encodes to one byte, and 32 of them
            // give a 32-byte AES key.
            for (i in 0 until 32) {
                append((random.nextInt(96) + 32).toChar())
            }
        }
        return key
    }

    fun encryptChain(key:String, cleartext:String):String {
        var text = cleartext
        // An empty key yields no slices, so the text comes back unchanged.
        for (s in splitKey(key)) {
            text = encrypt(s, text)
        }
        return text
    }


    fun encrypt(seed:String, cleartext: String):String {
        val secretKey = toAesKey(seed)
        val encrypted = aesEncrypt(secretKey, cleartext.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }


    fun decryptChain(key:String, cleartext: String):String {
        var text = cleartext
        for (s in splitKey(key).reversed()) {
            text = decrypt(s, text)
        }
        return text
    }

    fun decrypt(seed:String, encrypted:String):String {
        val secretKey = toAesKey(seed)
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val decrypted = aesDecrypt(secretKey, bytes)
        return String(decrypted)
    }

    private fun splitKey(key:String):List<String> {
        // A 40-character key gives one full slice plus an 8-character slice, which is padded with
        // X up to 32.
        return key.chunked(32).map { it.padEnd(32, 'X') }
    }

    private fun toAesKey(seed:String):SecretKeySpec {
        return SecretKeySpec(seed.toByteArray(), "AES")
    }

    private fun aesEncrypt(key: SecretKeySpec, cleartext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(cipher.blockSize)))
        return cipher.doFinal(cleartext)
    }

    private fun aesDecrypt(key: SecretKeySpec, encrypted:ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(cipher.blockSize)))
        return cipher.doFinal(encrypted)
    }
}
