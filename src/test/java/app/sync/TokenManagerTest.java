/*
 * Checks TokenManager, CryptoUtil and XmlNode without any server: saving and restoring the state,
 * the PIN rules, block encryption and the parsing of answers, where a listener stands in for HTTP.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.crypto.HashUtil;
import org.junit.Test;

public class TokenManagerTest {
    @Test
    public void savesAndRestoresTheState() {
        TokenManager token = new TokenManager();
        assertEquals(3L, token.loadSession(""));
        // A state whose first field, the account id, is empty loads as 3, like an empty text; an
        // account id alone loads as 0.
        assertEquals(3L, token.loadSession("&&label&&&&key"));
        assertEquals(0L, token.loadSession("A1"));
        String saved = token.getSessionInfo();
        TokenManager restored = new TokenManager();
        assertEquals(0L, restored.loadSession(saved));
        assertEquals(saved, restored.getSessionInfo());
        restored.resetSession();
        // After resetSession the saved text no longer holds an account.
        assertEquals(3L, restored.loadSession(restored.getSessionInfo()));
    }

    @Test
    public void pinRulesApplyBecauseTheBuildFlagIsOff() {
        TokenManager token = new TokenManager();
        assertTrue(token.getDeviceSerial().matches("\\d+\\.\\d+\\.\\d+"));
        assertTrue(CryptoUtil.isAcceptable(token, "1234"));
        // Accepted PINs run from 4 digits (1234) to 6 (112111); repeated digits pass unless every
        // digit is the same, as in 1111.
        assertTrue(CryptoUtil.isAcceptable(token, "112111"));
        assertFalse(CryptoUtil.isAcceptable(token, "123"));
        assertFalse(CryptoUtil.isAcceptable(token, "1234567"));
        assertFalse(CryptoUtil.isAcceptable(token, "12a4"));
        assertFalse(CryptoUtil.isAcceptable(token, "1111"));
    }

    @Test
    public void encryptionTakesWholeBlocksUnderTheKey() {
        String key = HashUtil.hash("key");
        String text = HashUtil.hash("text");
        String sealed = CryptoUtil.encrypt(text, key);
        assertNotEquals(text, sealed);
        assertEquals(text, CryptoUtil.decrypt(sealed, key));
        assertNotEquals(text, CryptoUtil.decrypt(sealed, HashUtil.hash("other")));
        // Text that is not a whole number of 32-character blocks encrypts to an empty string and
        // decrypts to null.
        assertEquals("", CryptoUtil.encrypt("1234", key));
        assertNull(CryptoUtil.decrypt("abcd", key));
    }

    @Test
    public void serverAnswersKeepTheirTextAndTheBlock() {
        assertEquals("\u20ac \u20ac", XmlNode.parseDocument("<a>&#8364; &#x20AC;</a>").getText());
        TokenManager token = new TokenManager();
        // The listener gives the same answer to every request, so the blocked result arrives
        // without a network.
        token.setListener((url, timeout) -> "<response><result>NOK:BLOCKED</result></response>");
        token.loadSession("A1");
        assertEquals(7L, token.startPasswordChange());
        assertEquals(1L, token.getSessionCounter());
    }
}
