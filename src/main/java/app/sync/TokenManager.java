/*
 * Keeps one account session and runs two-step server exchanges: a start method stores a
 * SyncRequest in a named mode, and the matching completion method runs it only while that mode is
 * pending, then drops it. Calls go through callWebService, which builds an action URL, fetches it
 * and parses the reply with XmlNode. Operations return longs: 19 when no request in the right mode
 * is pending, 14 when session state forbids the step, and 15 when the pin is refused. Methods that
 * read the session need loadSession or resetSession first, since it starts null.
 */
package app.sync;

import app.crypto.CipherUtil;
import app.crypto.HashUtil;
import java.util.Vector;

/**
 * This class manages synchronisation between the token and the server
 */
public class TokenManager {
    String extraData;
    long lastResult;
    /**
     * Default host, used by callServiceWithWarnings only while the session's server string is
     * empty.
     */
    String serverUrl = "http://127.0.0.1:8080";
    long timeoutMs = 10000;
    String deviceModel;
    String clientId = "";
    long attemptCount = 0;
    int errorCode;
    String language = "fr";
    String clientKey;
    String lastMessage = "";
    String lastError = "";
    String lastDetail = "";
    int pendingCount = 0;
    String lastStatus;
    /**
     * Pending exchange; its mode names the one completion method allowed to run it, and that
     * method sets it back to null after running it.
     */
    SyncRequest request;
    boolean ready = false;
    String deviceId;
    static boolean debugEnabled = false;
    String platformName = platform;
    public String logBuffer = "log";
    /**
     * Stays null until setListener or the first callWebService, which then creates an
     * HttpUrlFetcher.
     */
    public UrlFetcher listener = null;

    public static String getDeviceSerial() {
        return fetchDeviceSerial();
    }

    public static void setLogTag(String name) {
        logTag = name;
    }

    public static void debugLog(String msg) {
        if (debugEnabled == true) {
            System.out.println(msg);
        }
    }

    public static void printLine(String msg) {
        System.out.println(msg);
    }

    /**
     * Operations call this first, so warnings holds only the current call's entries; it also gives
     * warnings its first Vector, which callServiceWithWarnings needs before appending.
     */
    private void resetWarnings() {
        warnings = new Vector();
    }

    public static String longToString(long val) {
        return "" + val;
    }

    public static String urlEncode(String msg) {
        return CryptoUtil.urlEncode(msg);
    }

    /**
     * Returns true when any session state differs from the expected one. Every caller passes true,
     * false, false: an account id must exist, syncFlags must not be 1 and the session must not be
     * loaded. Example: after NOK:BLOCKED sets syncFlags to 1, the second test returns true and the
     * caller returns 14.
     */
    private boolean flagsMismatch(boolean expectSession, boolean expectCounter, boolean expectFlag) {
        if (expectSession != (hasValidSession() == 1)) {
            return true;
        }
        if (expectCounter != (getSessionCounter() == 1)) {
            return true;
        }
        return expectFlag != (isFlagEnabled() == 1);
    }

    public static boolean isLocked() {
        return !BuildInfo.getMacFlag();
    }

    public static boolean isUnlocked() {
        return BuildInfo.getMacFlag();
    }

    private static String fetchDeviceSerial() {
        return BuildInfo.getBuildVersion();
    }

    public String getSessionInfo() {
        return session.serialize();
    }

    /**
     * Replaces the session with one built from info, logging info with separators shown as commas,
     * and returns 0 when the new session has an account id, else 3.
     */
    public long loadSession(String info) {
        clearLog();
        appendLog("data=");
        appendLog(XmlNode.replaceAll(info, AccountState.SEPARATOR, ", "));
        session = new AccountState(info, this);
        if (session.hasAccountId()) {
            return 0L;
        }
        return 3L;
    }

    public String getDeviceInfo() {
        return BuildInfo.getWebService();
    }

    // Stores all data relative to the account (list of OTP servers, counters, . . .)
    AccountState session = null;
    // This object is used to calculate OTP
    OtpComputer otpCalculator = null;
    // This is the list of warnings received from the server
    Vector warnings = null;
    // Time of the last OTP generation
    long lastTime = 0;
    // Time of the second to last OTP generation
    long previousTime = 0;
    // Index of the account used for the last OTP generation
    long lastIndex = -1;
    long retryCount = 0;
    // Period within which a repeated OTP generation counts as a retry
    static long retryWindow = 120;
    // OTP value
    public static String otpValue;
    // Format of the OTP code ("8LC" or "8C")
    String encoding;
    // Bit 2 is set when otpValue contains a valid OTP
    long flags;
    long sequence;
    static String logTag = "";
    // Specific name of platform
    static String platform = "android";

    /**
     * Targets the session's server when non-empty, else serverUrl, with prefix appended. Each
     * warning child of the reply becomes a MessageLog of its code text plus every arg text in
     * order, appended to warnings. Returns null, adding nothing, when the fetch or the parse
     * fails.
     */
    XmlNode callServiceWithWarnings(String prefix, String action, String extra) {
        String host = serverUrl;
        if (session.server.length() > 0) {
            host = session.server;
        }
        XmlNode responseNode = callWebService(host + prefix, action, extra);
        if (responseNode == null) {
            return null;
        }
        XmlNode[] warningNodes = responseNode.getChildren("warning");
        for (int idx = 0; idx < warningNodes.length; idx++) {
            XmlNode alert = warningNodes[idx];
            MessageLog item = new MessageLog(alert.getChildText("code"));
            XmlNode[] args = alert.getChildren("arg");
            for (int j = 0; j < args.length; j++) {
                item.addMessage(args[j].getText());
            }
            warnings.addElement(item);
        }
        return responseNode;
    }

    /**
     * The URL is url, then ?action= and the action, then extra unchanged, so extra must start with
     * an ampersand and hold encoded values: url h/p, action otp and extra &sid=5 give
     * h/p?action=otp&sid=5. A null fetch result or malformed XML both yield null.
     */
    XmlNode callWebService(String url, String action, String extra) {
        debugLog(url + "?action=" + action + extra);
        if (listener == null) {
            listener = new HttpUrlFetcher();
        }
        String response = listener.fetch(url + "?action=" + action + extra, this.timeoutMs);
        if (response == null) {
            debugLog("WebServiceCall returns null");
            return null;
        }
        debugLog(response);
        return XmlNode.parseDocument(response);
    }

    public void setListener(UrlFetcher newListener) {
        this.listener = newListener;
    }

    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    /**
     * Sets the timeout used for web service calls.
     */
    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Exact codes are tested in order; any other code starting with NOK gives 999 and anything
     * else gives 1: NOK:FOO gives 999, OK gives 1, OK:BLOCKED gives 7. Some codes also change the
     * session: NOK:VERSION sets versionFlag, the BLOCKED codes set syncFlags to 1, NOK:NOPUSH sets
     * it to 0, and NOK:NODEVICE installs an empty session.
     */
    long mapServerCode(XmlNode node, String code) {
        if (code.compareTo("NOK:VERSION") == 0) {
            session.versionFlag = 1L;
            session.markDirty();
            return 5L;
        }
        if (code.compareTo("NOK:CODE") == 0) {
            return 2L;
        }
        if (code.compareTo("NOK:SN") == 0) {
            return 3L;
        }
        if (code.compareTo("NOK:BLOCKED") == 0 || code.compareTo("OK:BLOCKED") == 0) {
            // With syncFlags at 1, flagsMismatch makes the OTP and password operations return 14
            // until it is set back to 0.
            session.syncFlags = 1L;
            session.markDirty();
            return 7L;
        }
        if (code.compareTo("NOK:ACCESS") == 0) {
            return 4L;
        }
        if (code.compareTo("NOK:STATE") == 0) {
            return 8L;
        }
        if (code.compareTo("NOK:NODEVICE") == 0) {
            resetSession();
            return 9L;
        }
        if (code.compareTo("NOK:NOCA") == 0) {
            return 10L;
        }
        if (code.compareTo("NOK:NOSRV") == 0) {
            return 11L;
        }
        if (code.compareTo("NOK:FORBIDDEN") == 0) {
            return 14L;
        }
        if (code.compareTo("NOK:PINREUSED") == 0) {
            return 12L;
        }
        if (code.compareTo("NOK:PINREFUSED") == 0) {
            return 15L;
        }
        if (code.compareTo("NOK:TIMEOUT") == 0) {
            return 16L;
        }
        if (code.compareTo("NOK:URL") == 0) {
            return 17L;
        }
        if (code.compareTo("NOK:SYNCHROFAILED") == 0) {
            return 13L;
        }
        if (code.compareTo("NOK:MAXNBTOOLS") == 0) {
            return 25L;
        }
        if (code.compareTo("NOK:NOPUSH") == 0) {
            session.syncFlags = 0L;
            session.markDirty();
            return 999L;
        }
        if (code.compareTo("NOK:BIOKEY") == 0) {
            return 26L;
        }
        if (code.compareTo("NOK:ERR1") == 0) {
            return 27L;
        }
        if (code.startsWith("NOK")) {
            return 999L;
        }
        return 1L;
    }

    /**
     * Hashes the password, a semicolon and the device fingerprint, so the result depends on
     * deviceId, deviceModel and accountLabel, which must be set before calling.
     */
    public String signRequest(String password) {
        return HashUtil.hash(password + ";" + getDeviceFingerprint());
    }

    public String getSessionCode() {
        return session.accountId;
    }

    public String getDeviceFingerprint() {
        return deviceId + "/" + this.deviceModel + "/" + session.accountLabel;
    }

    public void appendLog(String message) {
        debugLog(message);
        this.logBuffer += message + "\n";
    }

    public void clearLog() {
        this.logBuffer = "";
    }

    public long completeActivation(String otp, String pin, String sessionLabel) {
        resetWarnings();
        if (request == null || !request.mode.equals("activate")) {
            return 19L;
        }
        if (hasValidSession() == 1) {
            return 14L;
        }
        if (CryptoUtil.isAcceptable(this, pin) == false) {
            return 15L;
        }
        // The random label is stored before signing because signRequest and the serial parameter
        // both read it through getDeviceFingerprint, so kma and serial carry the same label.
        session.accountLabel = CryptoUtil.randomHex(null);
        String kma = signRequest(pin);
        String kiwHash = CipherUtil.encryptPin(pin, clientKey);
        String kmaHash = CipherUtil.encryptKma(kma, clientKey);
        debugLog("Kmacrypt=" + kmaHash);
        String extra = "&serial=" + urlEncode(getDeviceFingerprint()) + "&code=" + otp + "&Kma=" + urlEncode(kmaHash) + "&pin=" + urlEncode(kiwHash) + "&name=" + urlEncode(sessionLabel);
        long res = request.executeFinalize("", extra, null, pin, kma);
        // Dropped whatever the result, so another attempt must start again with requestActivation.
        this.request = null;
        System.gc();
        return res;
    }

    /**
     * Refuses with 14 once an account id exists; clears syncFlags whatever executeSetup returned.
     */
    public long requestActivation(String code) {
        resetWarnings();
        if (hasValidSession() == 1) {
            return 14L;
        }
        this.request = new SyncRequest(this);
        long ret = request.executeSetup("activate", "&code=" + code);
        session.syncFlags = 0L;
        return ret;
    }

    public void resetSession() {
        session = new AccountState("", this);
        session.markDirty();
    }

    public void setClientId(String newClientId) {
        clientId = newClientId + "/" + fetchDeviceSerial();
    }

    /**
     * Each value is cut to its first 64 characters, so a 70-character id keeps characters 0 to 63;
     * null arguments throw at length().
     */
    public void setDeviceInfo(String deviceId, String deviceModel) {
        String idValue = deviceId;
        if (deviceId.length() > 64) {
            idValue = deviceId.substring(0, 64);
        }
        String modelValue = deviceModel;
        if (deviceModel.length() > 64) {
            modelValue = deviceModel.substring(0, 64);
        }
        this.deviceId = idValue;
        this.deviceModel = modelValue;
        this.lastStatus = "0";
    }

    public void setDeviceInfoFlagged(boolean flag, String deviceId, String deviceModel) {
        setDeviceInfo(deviceId, deviceModel);
    }

    public long hasValidSession() {
        return session.hasAccountId() ? 1L : 0L;
    }

    public long getSessionCounter() {
        return session.syncFlags;
    }

    public void setLastStatus(String status) {
        this.lastStatus = status;
    }

    public long isFlagEnabled() {
        return session.loaded ? 1L : 0L;
    }

    public long requestOtp(int idx, String pin) {
        return computeOtp(idx, pin, 0L);
    }

    /**
     * Needs startOtp first. After the request runs with the pin, server id and keyType, the
     * server's stored setting is read, decrypted with the pin's kma when sequence is positive,
     * joined as key1:sequence:setting and hashed to a long, which encoding then formats; flags set
     * to 2 lets getOtpValue return it.
     */
    public long computeOtp(int serverRef, String pin, long keyType) {
        if (isUnlocked() || isLocked()) {
            resetWarnings();
            if (this.request == null || !this.request.mode.equals("otp")) {
                return 19L;
            }
            if (flagsMismatch(true, false, false)) {
                return 14L;
            }
            if (serverRef < 0 || serverRef >= session.serverTotal) {
                return 14L;
            }
            String serverId = session.serverIds[serverRef];
            String extra = "&sid=" + serverId + "&keytype=" + keyType;
            long ret = request.execute(pin, extra);
            this.request = null;
            System.gc();
            if (ret != 0) {
                return ret;
            }
            int serverIndex = session.indexOfServer(serverId);
            if (serverIndex >= 0) {
                String encvalue = session.getSetting(session.serverIds[serverIndex]);
                if (sequence > 0) {
                    String kma = signRequest(pin);
                    encvalue = CryptoUtil.decrypt(encvalue, kma);
                }
                String combined = session.key1 + ":" + sequence + ":" + encvalue;
                long otpHash = CryptoUtil.hashToLong(combined);
                if ("8LC".equals(encoding)) {
                    // otpValue is static, so it holds the last code computed by any instance.
                    otpValue = OtpComputer.alphabetic(otpHash, 8);
                    flags = 2L;
                    return 0L;
                }
                if ("8C".equals(encoding)) {
                    // The remainder keeps the last eight digits: 1234567890123 % 100000000 is
                    // 67890123.
                    otpValue = OtpComputer.zeropadded(otpHash % 100000000, 8);
                    flags = 2L;
                    return 0L;
                }
                return 999L;
            }
            return 14L;
        }
        return 14L;
    }

    public long startOtp(int serverIdx) {
        if (isUnlocked() || isLocked()) {
            resetWarnings();
            if (flagsMismatch(true, false, false)) {
                return 14L;
            }
            if (serverIdx < 0 || serverIdx >= session.serverTotal) {
                return 14L;
            }
            this.request = new SyncRequest(this);
            return request.executeSetup("otp", "&sid=" + session.serverIds[serverIdx]);
        }
        return 14L;
    }

    public String getOtpValue() {
        if ((flags & 2) != 0) {
            return otpValue;
        }
        return null;
    }

    /**
     * otpCalculator is created by beginOtpWindow, which must run first.
     */
    public String generateCode(String pin) {
        resetWarnings();
        long currentTimeSeconds = CryptoUtil.currentTimeSeconds();
        String result = otpCalculator.generate(this, pin, currentTimeSeconds);
        System.gc();
        return result;
    }

    /**
     * Switching to another index clears both times before the shift. Example: index 1 at t=1000,
     * then again at t=1050, leaves previousTime 1000 and lastTime 1050. Returns 1 only when
     * syncMark is 0 and the new OtpComputer is active.
     */
    public long beginOtpWindow(int idx) {
        resetWarnings();
        long currentTimeSeconds = CryptoUtil.currentTimeSeconds();
        if (idx != this.lastIndex) {
            this.lastTime = 0;
            this.previousTime = 0;
        }
        this.lastIndex = idx;
        this.previousTime = this.lastTime;
        this.lastTime = currentTimeSeconds;
        this.otpCalculator = new OtpComputer(session, idx, currentTimeSeconds);
        return (session.syncMark != 0 || !this.otpCalculator.isActive()) ? 0 : 1;
    }

    /**
     * Measures from previousTime, the generation before the latest beginOtpWindow: continuing the
     * example, a call at t=1060 gives 1060 - 1000 = 60, under 120, so 1; a different index or a
     * previousTime of 0 gives 0.
     */
    public long isWithinWindow(int idx) {
        long currentTimeSeconds = CryptoUtil.currentTimeSeconds();
        if (idx != this.lastIndex) {
            return 0;
        }
        return (this.previousTime == 0 || currentTimeSeconds - this.previousTime >= retryWindow) ? 0 : 1;
    }

    public long getLastResult() {
        return lastResult;
    }

    /**
     * Needs startPasswordChange first. Returns 12 when the new pin equals the old one, as
     * mapServerCode does for NOK:PINREUSED; unlike the other completions, the old pin is passed as
     * executeFinalize's first argument.
     */
    public long changePassword(String newPin, String oldPin) {
        resetWarnings();
        if (request == null || !request.mode.equals("password")) {
            return 19L;
        }
        if (flagsMismatch(true, false, false)) {
            return 14L;
        }
        if (CryptoUtil.isAcceptable(this, newPin) == false) {
            return 15L;
        }
        if (oldPin.equals(newPin)) {
            return 12L;
        }
        String kma = signRequest(newPin);
        String kiwHash = CipherUtil.encryptPin(newPin, clientKey);
        String kmaHash = CipherUtil.encryptKma(kma, clientKey);
        String extra = "&Kma=" + urlEncode(kmaHash) + "&pin=" + urlEncode(kiwHash);
        long res = request.executeFinalize(oldPin, extra, null, newPin, kma);
        this.request = null;
        System.gc();
        return res;
    }

    public long startPasswordChange() {
        resetWarnings();
        if (flagsMismatch(true, false, false)) {
            return 14;
        }
        this.request = new SyncRequest(this);
        return request.executeSetup("password", "");
    }

    /**
     * Needs requestReset first and rechecks its state: an account id present and the session not
     * loaded. Unlike activation, the existing accountLabel is kept, so signRequest uses it.
     */
    public long completeReset(String otpCode, String newPin) {
        resetWarnings();
        if (request == null || !request.mode.equals("reset")) {
            return 19;
        }
        if (hasValidSession() != 1) {
            return 14;
        }
        if (isFlagEnabled() == 1) {
            return 14;
        }
        if (CryptoUtil.isAcceptable(this, newPin) == false) {
            return 15;
        }
        String kma = signRequest(newPin);
        String kiwHash = CipherUtil.encryptPin(newPin, clientKey);
        String kmaHash = CipherUtil.encryptKma(kma, clientKey);
        debugLog("Kmacrypt=" + kmaHash);
        String extra = "&code=" + otpCode + "&Kma=" + urlEncode(kmaHash) + "&pin=" + urlEncode(kiwHash);
        long res = request.executeFinalize("", extra, null, newPin, kma);
        this.request = null;
        System.gc();
        return res;
    }

    /**
     * Starts a reset only when an account id exists and the session is not loaded, else returns
     * 14.
     */
    public long requestReset(String code) {
        resetWarnings();
        if (hasValidSession() != 1) {
            return 14;
        }
        if (isFlagEnabled() == 1) {
            return 14;
        }
        this.request = new SyncRequest(this);
        return request.executeSetup("reset", "&code=" + code);
    }
}
