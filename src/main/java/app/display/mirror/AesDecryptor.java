/*
 * Decrypts a whole buffer in one call with AES in CBC mode and PKCS5 padding and returns the
 * unpadded plaintext. A key of the wrong length, a bad IV or bad padding surfaces as the thrown
 * exception.
 */
package app.display.mirror;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {
    private AesDecryptor() {
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
