/*
 * Encrypts and decrypts byte arrays with a secret key read from a KeyStore, using the AES-CBC
 * transformation that CryptoAlgorithms supplies and a fixed IV. The public encrypt and decrypt map
 * null to null and otherwise load the keystore, fetch the entry for the default guard key and pass
 * its key to the matching cipher helper. If that entry is missing or is not a secret key, the
 * input comes back unchanged, so callers can get plaintext from either direction. Each call loads
 * the keystore again and builds a new Cipher, and no state is shared between calls.
 */
package com.transsion.security.aosp.hap.base.interstore

import com.transsion.security.aosp.hap.base.CryptoAlgorithms
import com.transsion.security.aosp.hap.base.StoreFileNames
import com.transsion.security.aosp.hap.base.TranConstantsTmp
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object KeyStoreCipher {
    private val KEY_ALIAS =  "SensitiveAutoProtection"
    /**
     * Both helpers use this same 16-byte IV, so bytes from encrypt can only be decrypted here with
     * it and the same key.
     */
    private val IV_SPEC = IvParameterSpec(byteArrayOf('.'.code.toByte(), '8'.code.toByte(),
        '.'.code.toByte(), '8'.code.toByte(),
        '.'.code.toByte(), '8'.code.toByte(),
        '.'.code.toByte(), '8'.code.toByte(),
        '.'.code.toByte(), '8'.code.toByte(),
        '.'.code.toByte(), '8'.code.toByte(),
        '.'.code.toByte(), '8'.code.toByte(),
        '.'.code.toByte(), '8'.code.toByte()))

    /**
     * A null buffer gives null without touching the keystore; any exception from the keystore or
     * the cipher reaches the caller.
     */
    fun decrypt(buff: ByteArray?): ByteArray? {
        return if (buff == null) {
            null
        } else decryptWithKeyStore(buff)
    }

    fun encrypt(buff: ByteArray?): ByteArray? {
        return if (buff == null) {
            null
        } else encryptWithKeyStore(buff)
    }

    private fun decryptBytes(key: SecretKey, bytes: ByteArray): ByteArray{
        // A new Cipher is built for each call, so concurrent calls never share cipher state.
        val cipher = Cipher.getInstance(CryptoAlgorithms.instance.getAesCbcTransform())
        cipher.init(Cipher.DECRYPT_MODE,key,IV_SPEC)
        return cipher.doFinal(bytes)
    }

    private fun encryptBytes(key: SecretKey, bytes: ByteArray): ByteArray{
        val cipher = Cipher.getInstance(CryptoAlgorithms.instance.getAesCbcTransform())
        cipher.init(Cipher.ENCRYPT_MODE, key, IV_SPEC)
        return cipher.doFinal(bytes)
    }

    private fun decryptWithKeyStore(buff: ByteArray): ByteArray? {
        var ret: ByteArray

        // The keystore has to be loaded before getEntry; load(null) does this without a stream or
        // password.
        val keyStore = KeyStore.getInstance(TranConstantsTmp.getKeyStoreProvider())
        keyStore.load(null)
        // The entry is fetched with no protection parameter, under the alias from StoreFileNames.
        val entry = keyStore.getEntry(StoreFileNames.instance.getDefaultGuardKey(), null)
        // Without a secret key in the keystore the data passes through unchanged
        if (entry !is KeyStore.SecretKeyEntry) {
            return buff
        }
        try {
            ret = decryptBytes(entry.secretKey, buff)
        } catch (e: Exception) {
            throw e
        }
        return ret

    }

    private fun encryptWithKeyStore(buff: ByteArray): ByteArray? {
        var ret: ByteArray
        val keyStore = KeyStore.getInstance(TranConstantsTmp.getKeyStoreProvider())
        keyStore.load(null)
        // Same lookup as in decryptWithKeyStore, so both directions use the same key, or both pass
        // data through unchanged when it is absent.
        val entry = keyStore.getEntry(StoreFileNames.instance.getDefaultGuardKey(), null)
        // Without a secret key in the keystore the data passes through unchanged
        if (entry !is KeyStore.SecretKeyEntry) {
            return buff
        }
        try {
            ret = encryptBytes(entry.secretKey, buff)
        } catch (e: Exception) {
            throw e
        }
        return ret
    }
}
