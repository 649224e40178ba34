package app.crypto;

import app.sync.CryptoUtil;

/**
 * Encrypts what the token sends to the server under the key that the server gave for the exchange.
 */
public class CipherUtil {
    /**
     * The PIN is sent as its hash, since CryptoUtil.encrypt takes only multiples of 32 characters.
     */
    public static String encryptPin(String pin, String key) {
        return CryptoUtil.encrypt(HashUtil.hash(pin), key);
    }

    public static String encryptKma(String kma, String key) {
        return CryptoUtil.encrypt(kma, key);
    }
}
