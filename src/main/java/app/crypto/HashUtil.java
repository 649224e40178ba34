package app.crypto;

import app.sync.CryptoUtil;
import java.util.Arrays;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class HashUtil {
    /**
     * The text hash: the first 16 bytes of the SHA-256 of the text, as 32 lowercase hex characters.
     */
    public static String hash(String text) {
        byte[] bsrc = text.getBytes();
        Digest digest = new SHA256Digest();
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(bsrc, 0, bsrc.length);
        digest.doFinal(out, 0);
        return CryptoUtil.toHex(Arrays.copyOf(out, 16));
    }
}
