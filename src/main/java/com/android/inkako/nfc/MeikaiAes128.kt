/*
 * Encrypts or decrypts raw AES-128 ECB blocks without padding, and both public calls run through
 * one checked path.
 */
package com.android.inkako.nfc

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object MeikaiAes128 {
    private const val AES_BLOCK_BYTES = 16
    private const val AES_128_KEY_BYTES = 16

    fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
        return crypt(data, key, Cipher.ENCRYPT_MODE)
    }

    fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        return crypt(data, key, Cipher.DECRYPT_MODE)
    }

    /**
     * Throws IllegalArgumentException unless the key is 16 bytes and the data length is a multiple
     * of 16; for example, 32 bytes pass as two blocks and 20 bytes fail.
     */
    private fun crypt(data: ByteArray, key: ByteArray, mode: Int): ByteArray {
        require(key.size == AES_128_KEY_BYTES) { "AES-128 密钥长度必须为 16 字节" }
        require(data.size % AES_BLOCK_BYTES == 0) { "AES ECB 数据长度必须为 16 字节整数倍" }

        return Cipher.getInstance("AES/ECB/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"))
        }.doFinal(data)
    }
}
