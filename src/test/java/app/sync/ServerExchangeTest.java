/*
 * Runs TokenManager over loopback HTTP against an AuthServer that each test's setup starts on a
 * free port (port 0) and that is stopped after it. The setup activates an account with code 111111
 * and PIN 2468, so every test starts from an active account with two services and with 222222 as
 * the only unused one-time code. The tests then drive activation, online and offline codes, PIN
 * change and reset, and check the result codes that TokenManager returns.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import authserver.AuthServer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The uses that need the server, through TokenManager against the stand-in of stubs/ over loopback.
 */
public class ServerExchangeTest {
    AuthServer server;
    TokenManager token;

    @Before
    public void activate() throws Exception {
        server = new AuthServer(0, Arrays.asList("111111", "222222"));
        token = new TokenManager();
        token.setServerUrl("http://localhost:" + server.port());
        token.setTimeoutMs(5000);
        token.setDeviceInfo("device-1", "model-1");
        // An empty state text has no account id and loads as 3; activation then fills the account
        // in.
        assertEquals(3L, token.loadSession(""));
        assertEquals(0L, token.requestActivation("111111"));
        assertEquals(0L, token.completeActivation("111111", "2468", "phone"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void activationStoresTheServicesAndRefusesBadInput() {
        AccountState session = token.session;
        assertTrue(session.hasAccountId());
        assertEquals(2, session.serverTotal);
        // substring(2) drops the option letter and the scode from labels such as "bS7LC", leaving
        // the offline format, "7LC".
        assertEquals("7LC", session.serverLabels[0].substring(2));
        assertEquals("8C", session.serverLabels[1].substring(2));
        TokenManager other = new TokenManager();
        other.setServerUrl("http://localhost:" + server.port());
        other.loadSession("");
        // 111111 was spent by the activation in activate(), so it is refused with 2, while 222222
        // is still unused and accepted.
        assertEquals(2L, other.requestActivation("111111"));
        assertEquals(0L, other.requestActivation("222222"));
        // The same code, 15, comes back for 5555 in the PIN change test; both PINs break the rules
        // that TokenManagerTest checks on 123 and 1111, and the refused completion leaves the
        // account id empty.
        assertEquals(15L, other.completeActivation("222222", "12", "phone"));
        assertFalse(other.session.hasAccountId());
    }

    @Test
    public void onlineCodesFollowTheServersEncodingAndNeedThePin() {
        assertEquals(0L, token.startOtp(0));
        assertEquals(0L, token.requestOtp(0, "2468"));
        // Service 0 has the online encoding 8LC, giving eight lowercase letters or digits; service
        // 1 has 8C, giving eight digits.
        assertTrue(token.getOtpValue().matches("[a-z0-9]{8}"));
        assertEquals(0L, token.startOtp(1));
        assertEquals(0L, token.computeOtp(1, "2468", 0L));
        assertTrue(token.getOtpValue().matches("[0-9]{8}"));
        String leadingDigits = "";
        // A numeric code that always started with 0 would fail this check; over ten draws, a
        // nonzero first digit is all but certain to appear.
        for (int i = 0; i < 10; i++) {
            token.startOtp(1);
            token.requestOtp(1, "2468");
            leadingDigits += token.getOtpValue().charAt(0);
        }
        assertTrue(leadingDigits.matches(".*[1-9].*"));
        assertEquals(0L, token.startOtp(1));
        // A wrong PIN gives 4, since the PIN hash sent under the exchange key does not match the
        // one stored at activation.
        assertEquals(4L, token.requestOtp(1, "1357"));
    }

    @Test
    public void offlineCodesTakeTheServiceFormatAndRotate() {
        // The offline formats follow the label suffixes 7LC and 8C, not the online encodings.
        String[] formats = {"[a-z0-9]{7}", "[0-9]{8}"};
        for (int i = 0; i < 2; i++) {
            token.beginOtpWindow(i);
            String first = token.generateCode("2468");
            // The first code in a fresh window gives 0 and a second code in the same window gives
            // 1.
            assertEquals(0L, token.isWithinWindow(i));
            String keys = token.session.keyExtra + token.session.keyK;
            token.beginOtpWindow(i);
            String second = token.generateCode("2468");
            assertEquals(1L, token.isWithinWindow(i));
            assertTrue(first.matches(formats[i]));
            assertTrue(second.matches(formats[i]));
            assertNotEquals(first, second);
            // Generating the second code replaces keyExtra and keyK, so each offline code moves
            // the stored keys on.
            assertNotEquals(keys, token.session.keyExtra + token.session.keyK);
        }
    }

    @Test
    public void pinChangeRefusesTheSamePinAndLaterCodesNeedTheNewOne() {
        assertEquals(0L, token.startPasswordChange());
        assertEquals(12L, token.changePassword("2468", "2468"));
        assertEquals(0L, token.startPasswordChange());
        // Each attempt opens its own exchange with startPasswordChange first.
        assertEquals(15L, token.changePassword("5555", "2468"));
        assertEquals(0L, token.startPasswordChange());
        assertEquals(0L, token.changePassword("9753", "2468"));
        assertEquals(0L, token.startOtp(0));
        assertEquals(4L, token.requestOtp(0, "2468"));
        assertEquals(0L, token.startOtp(0));
        assertEquals(0L, token.requestOtp(0, "9753"));
    }

    @Test
    public void resetTakesAOneTimeCodeAndSetsTheNewPin() {
        assertEquals(2L, token.requestReset("111111"));
        assertEquals(0L, token.requestReset("222222"));
        assertEquals(0L, token.completeReset("222222", "8642"));
        assertEquals(0L, token.startOtp(1));
        assertEquals(0L, token.requestOtp(1, "8642"));
        // The state now names an account id, A1, that the server does not know, so the reset is
        // refused with 9.
        token.loadSession("A1");
        assertEquals(9L, token.requestReset("222222"));
        assertEquals(0L, token.hasValidSession());
    }

    @Test
    public void noAnswerGivesItsOwnCode() {
        server.stop();
        // With the server gone, the request gets no answer at all, so the call returns NO_ANSWER
        // (6).
        assertEquals(SyncRequest.NO_ANSWER, token.startOtp(0));
    }
}
