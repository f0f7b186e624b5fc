/*
 * Converts Base64 keys into RSA key objects and encrypts or decrypts strings with RSA in PKCS#1
 * v1.5 mode. Data is split into per-block chunks, so input longer than one RSA block still works.
 * Keys come from getPrivateKey or getPublicKey and are passed to encrypt or decrypt. The
 * ciphertext travels as a single NO_WRAP Base64 string made of the encrypted blocks joined end to
 * end.
 */
package com.lannora.base.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.Key
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAUtil {

    private const val RSA = "RSA"
    private const val PADDING = "RSA/ECB/PKCS1Padding"
    /**
     * 117 is 128 minus the 11 bytes that PKCS#1 v1.5 padding reserves, and 128 is one ciphertext
     * block, so both sizes assume a 1024-bit key.
     */
    private const val MAX_ENCRYPT_BLOCK = 117
    private const val MAX_DECRYPT_BLOCK = 128

    fun getPrivateKey(dataString: String): PrivateKey {
        val decode = Base64.decode(dataString, Base64.NO_WRAP)
        val encodedKey = PKCS8EncodedKeySpec(decode)
        val kf = KeyFactory.getInstance(RSA)
        return kf.generatePrivate(encodedKey)
    }

    fun getPublicKey(dataString: String): PublicKey {
        val decode = Base64.decode(dataString, Base64.NO_WRAP)
        val x509EncodedKeySpec = X509EncodedKeySpec(decode)
        val kf = KeyFactory.getInstance(RSA)
        return kf.generatePublic(x509EncodedKeySpec)

    }

    fun encrypt(data: String, key: Key): String? {
        val ci = Cipher.getInstance(PADDING)
        ci.init(Cipher.ENCRYPT_MODE, key)
        // Kotlin encodes the string as UTF-8 here. A 300-byte input becomes chunks of 117, 117 and
        // 66 bytes, each encrypted separately into 128 bytes, giving 384 bytes before Base64.
        val bytes = data.toByteArray()
        val inputLen = bytes.size
        var offLen = 0 //偏移量
        var index = 0
        val bops = ByteArrayOutputStream()
        while (inputLen - offLen > 0) {
            val cache = if (inputLen - offLen > MAX_ENCRYPT_BLOCK) {
                ci.doFinal(bytes, offLen, MAX_ENCRYPT_BLOCK)
            } else {
                ci.doFinal(bytes, offLen, inputLen - offLen)
            }
            bops.write(cache)
            index++
            offLen = MAX_ENCRYPT_BLOCK * index
        }

        bops.close()
        val encryptedData = bops.toByteArray()
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
    }

    fun decrypt(data: String, key: Key): String {
        val ci = Cipher.getInstance(PADDING)
        ci.init(Cipher.DECRYPT_MODE, key)
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        val inputLen = bytes.size
        val byteArrayOutputStream = ByteArrayOutputStream()
        var offLen = 0 //偏移量
        var index = 0
        while (inputLen - offLen > 0) {
            // The ciphertext is cut every 128 bytes to undo the per-chunk encryption, and the
            // decrypted pieces are joined and read back as UTF-8.
            val cache = if (inputLen - offLen > MAX_DECRYPT_BLOCK) {
                ci.doFinal(bytes, offLen, MAX_DECRYPT_BLOCK)
            } else {
                ci.doFinal(bytes, offLen, inputLen - offLen)
            }
            byteArrayOutputStream.write(cache)
            index++
            offLen = MAX_DECRYPT_BLOCK * index
        }
        byteArrayOutputStream.close()

        val byteArray = byteArrayOutputStream.toByteArray()
        return String(byteArray)
    }
}
