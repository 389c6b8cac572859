package px;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the credit-check request: AES with a 128-bit key from the SHA-256 of the customer's key, as Base64 text.
 */
public class Crypto {

    private static SecretKeySpec defaultKey;

    /**
     * Only the first 16 of the 32 SHA-256 bytes are kept, so this is AES-128;
     * stubs/CreditCheckServer.java derives its key the same way.
     */
    public static void setDefaultKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        defaultKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /**
     * Needs setDefaultKey first; until then defaultKey is null and init throws.
     */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, defaultKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
