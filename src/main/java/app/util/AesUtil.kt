/*
 * Symmetric AES helpers that move text through a Cipher and Base64: encrypt turns text into Base64
 * ciphertext, and decrypt reverses it. A round trip works only when both calls use the same
 * algorithm, key and IV.
 */
package app.util

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
fun decrypt(
    cipherText: String,
    algorithm: String = "AES/CBC/PKCS5Padding",
    key: SecretKeySpec = SecretKeySpec("YOUR_AES_KEY_16B".toByteArray(), "AES"),
    iv: IvParameterSpec = IvParameterSpec("YOUR_AES_KEY_16B".toByteArray())
): String {
    // A new Cipher per call, so no cipher state is shared between calls.
    val cipher = Cipher.getInstance(algorithm)
    cipher.init(Cipher.DECRYPT_MODE, key, iv)
    // Wrong key or IV, or corrupted input, usually fails here with BadPaddingException under PKCS5
    // padding.
    val decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT))
    return String(decrypted)
}

fun encrypt(
    inputText: String,
    algorithm: String = "AES/CBC/PKCS5Padding",
    key: SecretKeySpec = SecretKeySpec("YOUR_AES_KEY_16B".toByteArray(), "AES"),
    iv: IvParameterSpec = IvParameterSpec("YOUR_AES_KEY_16B".toByteArray())
): String {
    val cipher = Cipher.getInstance(algorithm)
    cipher.init(Cipher.ENCRYPT_MODE, key, iv)
    // Base64.DEFAULT inserts line breaks into long output, and decrypt's Base64.decode accepts
    // them.
    return Base64.encodeToString(
        cipher.doFinal(
            inputText.toByteArray()
        ), Base64.DEFAULT
    )
}
