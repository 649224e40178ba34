package crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.util.encoders.Hex;

/**
 * Block cipher keyed by a key text of hex characters (32 give a 128-bit AES key). Each 16-byte
 * block is encrypted on its own, with no padding.
 */
public class KeyedCipher {
    private final String key;

    public KeyedCipher(String key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Returns null when the key or the data length does not fit.
     */
    public byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Hex.decode(key), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
