/*
 * String extensions that AES/CBC encrypt text to Base64 and decrypt Base64 back to text. Both
 * default to the same key and IV, so encrypt output decrypts with the defaults.
 */
package app.core

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun String.decrypt(
    algorithm: String = "AES/CBC/PKCS5Padding",
    key: SecretKeySpec = SecretKeySpec("KEY_PLACEHOLDER_".toByteArray(), "AES"),
    iv: IvParameterSpec = IvParameterSpec("KEY_PLACEHOLDER_".toByteArray())
): String {
    val cipher = Cipher.getInstance(algorithm)
    cipher.init(Cipher.DECRYPT_MODE, key, iv)
    // The input is Base64-decoded first; bad Base64, a wrong key or bad padding throws instead of
    // returning a value.
    return cipher.doFinal(Base64.decode(this, Base64.DEFAULT)).let(::String)
}

fun String.encrypt(
    algorithm: String = "AES/CBC/PKCS5Padding",
    key: SecretKeySpec = SecretKeySpec("KEY_PLACEHOLDER_".toByteArray(), "AES"),
    iv: IvParameterSpec = IvParameterSpec("KEY_PLACEHOLDER_".toByteArray())
): String {
    val cipher = Cipher.getInstance(algorithm)
    cipher.init(Cipher.ENCRYPT_MODE, key, iv)
    return Base64.encodeToString(cipher.doFinal(toByteArray()), Base64.DEFAULT)
}
