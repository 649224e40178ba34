package app.sync;

import app.crypto.CipherUtil;

/**
 * One exchange with the authentication server. Every request is a GET of
 * {@code <server URL><Build-WebService>?action=A&mode=M&id=ACCOUNT&client=CLIENT&status=STATUS}, then
 * {@code &current=PIN} where a PIN is sent, then the extra parameters of the caller:
 * <ul>
 * <li>action setup, mode activate (code), otp (sid), password, or reset (code): answers {@code key},
 * the key of the exchange, 32 hex characters.</li>
 * <li>action execute, mode otp (current, sid, keytype): answers {@code sequence}, the account's
 * counter, and {@code encoding}, 8LC or 8C.</li>
 * <li>action finalize, mode activate (serial, code, Kma, pin, name), password (current, Kma, pin) or
 * reset (code, Kma, pin): answers the account: {@code account} (its id), {@code key1},
 * {@code keyExtra}, {@code keyK}, {@code alias}, {@code time} (the server's, in seconds) and a
 * {@code server} element for each service, holding {@code id}, {@code label}, {@code ksc} and
 * {@code setting}.</li>
 * </ul>
 * pin, current and Kma are CryptoUtil.encrypt under the key of the exchange, of the PIN's
 * HashUtil.hash for pin and current. An answer is {@code <response>}, holding {@code result} (OK or
 * a NOK code) and optional {@code warning} elements with a {@code code} and {@code arg}s.
 */
public class SyncRequest {
    // The result when no answer came at all
    static final long NO_ANSWER = 6L;
    TokenManager manager;
    String mode = "";

    public SyncRequest(TokenManager manager) {
        this.manager = manager;
    }

    public long executeSetup(String mode, String extra) {
        this.mode = mode;
        XmlNode answer = send("setup", null, extra);
        long ret = resultOf(answer);
        if (ret == 0) {
            manager.clientKey = answer.getChildText("key");
        }
        return ret;
    }

    public long execute(String pin, String extra) {
        XmlNode answer = send("execute", pin, extra);
        long ret = resultOf(answer);
        if (ret == 0) {
            manager.sequence = answer.getChildInt("sequence");
            manager.encoding = answer.getChildText("encoding");
        }
        return ret;
    }

    public long executeFinalize(String pin, String extra, String reserved, String newPin, String kma) {
        XmlNode answer = send("finalize", pin.length() > 0 ? pin : null, extra);
        long ret = resultOf(answer);
        if (ret != 0) {
            return ret;
        }
        AccountState session = manager.session;
        session.accountId = answer.getChildText("account");
        session.key1 = answer.getChildText("key1");
        session.keyExtra = CryptoUtil.encrypt(answer.getChildText("keyExtra"), kma);
        session.keyK = CryptoUtil.encrypt(answer.getChildText("keyK"), kma);
        session.alias = answer.getChildText("alias");
        session.updateTime = answer.getChildInt("time");
        XmlNode[] servers = answer.getChildren("server");
        session.allocateServers(servers.length);
        for (int i = 0; i < servers.length; i++) {
            session.serverIds[i] = servers[i].getChildText("id");
            session.serverLabels[i] = servers[i].getChildText("label");
            session.serverKsc[i] = servers[i].getChildText("ksc");
            session.serverSettings[i] = CryptoUtil.encrypt(servers[i].getChildText("setting"), kma);
        }
        session.markDirty();
        return 0L;
    }

    private XmlNode send(String action, String pin, String extra) {
        String params = "&mode=" + mode + "&id=" + TokenManager.urlEncode(manager.session.accountId)
                + "&client=" + TokenManager.urlEncode(manager.clientId)
                + "&status=" + TokenManager.urlEncode("" + manager.lastStatus);
        if (pin != null) {
            params += "&current=" + TokenManager.urlEncode(CipherUtil.encryptPin(pin, manager.clientKey));
        }
        return manager.callServiceWithWarnings(BuildInfo.getWebService(), action, params + extra);
    }

    private long resultOf(XmlNode answer) {
        if (answer == null) {
            return NO_ANSWER;
        }
        String code = answer.getChildText("result");
        if (code.equals("OK")) {
            return 0L;
        }
        return manager.mapServerCode(answer, code);
    }
}
