/*
 * Stand-in of the kd.bos host platform, not the host itself: AES (ECB, PKCS5 padding) with a key
 * given as Base64; a key of any length is hashed with SHA-256 to 128 bits. Cipher text is Base64.
 */
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    public static String encrypt(String data, String base64Key) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, base64Key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String data, String base64Key) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE, base64Key).doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String base64Key) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(base64Key)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
