/*
 * Encrypts a string to Base64 RSA ciphertext, using a public key that arrives as Base64 of an
 * X.509-encoded key.
 */
package app.util

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object RsaEncryptor {

    fun encryptWithPublicKey(publicKeyBase64:ByteArray, inputData:String):String {
        val key = parsePublicKey(Base64.decode(publicKeyBase64, Base64.NO_WRAP))
        return Base64.encodeToString(rsaEncrypt(key, inputData), Base64.NO_WRAP)
    }

    private fun rsaEncrypt(key:PublicKey, data:String): ByteArray {
        val cipher = createCipher(key)
        // A single doFinal call means the text must fit in one block: with a 2048-bit key and
        // SHA-256 OAEP that is 256 − 64 − 2 = 190 bytes.
        return cipher.doFinal(data.toByteArray(), 0, data.toByteArray().size)
    }

    private fun createCipher(key:PublicKey): Cipher {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "BC")
        // OAEP uses SHA-256 for the digest but SHA-1 for MGF1, so the decrypting side must use the
        // same pair.
        cipher.init(Cipher.ENCRYPT_MODE, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT))
        return cipher
    }


    private fun parsePublicKey(key:ByteArray): PublicKey {
        val lKeyFactory = KeyFactory.getInstance("RSA")
        return lKeyFactory.generatePublic(X509EncodedKeySpec(key))
    }
}
