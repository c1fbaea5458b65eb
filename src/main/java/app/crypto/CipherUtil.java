/*
 * Encrypts strings to upper-case hex text and back using AES in CBC mode with PKCS5 padding.
 * encryptToHex turns the text into bytes with the platform default charset, encrypts them with
 * aesEncrypt using the key from getKey, and hex-encodes the result through toHex and
 * appendHexByte. decryptFromHex reverses this with hexToBytes and aesDecrypt. The key and the IV
 * both come from fixed data passed through KeyCodec.decode, and the IV is rebuilt on every call
 * rather than generated randomly. Any failure in either direction is swallowed and reported as
 * null.
 */
package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// 主要功能：
//   - AES-CBC 模式的加密/解密，密钥和IV以编码形式写在代码中，经 KeyCodec 解码后使用
//   - encryptToHex / decryptFromHex：对外提供的加解密接口
public class CipherUtil {

    public CipherUtil() {
    }

    /**
     * Writes the high nibble and then the low nibble. The mask keeps the sign-extended shift in
     * range, so for b = -1 (0xFF) the shift gives -1, and -1 & 15 is 15, which appends "FF".
     */
    public static void appendHexByte(StringBuffer buffer, byte b) {
        buffer.append("0123456789ABCDEF".charAt(b >> 4 & 15));
        buffer.append("0123456789ABCDEF".charAt(b & 15));
    }

    /**
     * Because plain.getBytes() runs inside the try, a null input also ends in the catch and
     * returns null.
     */
    public static String encryptToHex(String plain) {
        byte[] encrypted = null;
        try {
            encrypted = aesEncrypt(getKey(), plain.getBytes());
        } catch (Exception e) {
            encrypted = null;
        }
        // The null check keeps a failed encryption as null, not the empty string that toHex would
        // give for null.
        return encrypted != null ? toHex(encrypted) : null;
    }

    /**
     * Reads two characters per byte, so a trailing odd character is ignored. "FF" parses to 255
     * and byteValue gives -1. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            CipherUtil.appendHexByte(result, bytes[i]);
        }
        return result.toString();
    }

    /**
     * The decoded bytes become the AES key, so their length must be a valid AES key size, or the
     * cipher init throws inside the callers' try blocks.
     */
    public static byte[] getKey() throws Exception {
        byte[] obfuscated = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return KeyCodec.decode(obfuscated);
    }

    /**
     * CBC needs a 16-byte IV. If decoding throws or yields null, the method falls through to the
     * all-zero IV below.
     */
    public static byte[] getIv() {
        try {
            byte[] decoded = Base64Util.decode("IUQSvE6r1TfFPdPEjfklLw==".getBytes("UTF-8"), 2);
            if (decoded != null) {
                return KeyCodec.decode(decoded);
            }
        } catch (Exception e) {
        }
        // 解码失败时使用全零IV
        return new byte[16];
    }

    /**
     * new String uses the default charset, which matches encryptToHex only on the same platform. A
     * wrong key, IV or padding throws BadPaddingException and yields null.
     */
    public static String decryptFromHex(String hex) {
        try {
            byte[] decrypted = aesDecrypt(getKey(), CipherUtil.hexToBytes(hex));
            return new String(decrypted);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Output is padded up to the next multiple of 16, so 5 input bytes give 16 and 16 input bytes
     * give 32.
     */
    public static byte[] aesEncrypt(byte[] key, byte[] plain) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(CipherUtil.getIv());
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(plain);
    }

    /**
     * Decryption must use the same key and IV as encryption, which holds here because both methods
     * call getIv.
     */
    public static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(CipherUtil.getIv());
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(encrypted);
    }
}
