package authserver;

import app.sync.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the authentication server, which can't be had here: a small HTTP server on loopback
 * that keeps its accounts in memory and answers the exchange written down in app.sync.SyncRequest.
 * It accepts the one-time codes given to it, each once, for an activation or a PIN reset.
 * Start: AuthServer PORT CODE...
 */
public class AuthServer implements HttpHandler {
    // The services of each new account: id, label (option, scode, offline format), online encoding
    static final String[][] SERVICES = {{"1", "bS7LC", "8LC"}, {"2", "aS8C", "8C"}};

    static class Account {
        String id = CryptoUtil.randomHex(null);
        String key1 = CryptoUtil.randomHex(null);
        String keyExtra = CryptoUtil.randomHex(null);
        String keyK = CryptoUtil.randomHex(null);
        String alias = CryptoUtil.randomHex(null);
        String[] ksc = new String[SERVICES.length];
        String[] settings = new String[SERVICES.length];
        // The hash of the PIN, as the token sent it
        String pin;
        long sequence;

        Account() {
            for (int i = 0; i < SERVICES.length; i++) {
                ksc[i] = CryptoUtil.randomHex(null);
                settings[i] = CryptoUtil.randomHex(null);
            }
        }
    }

    private final Set<String> codes = new HashSet<>();
    // The key of each open exchange, by mode, account id and code
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    public AuthServer(int port, Collection<String> codes) throws IOException {
        this.codes.addAll(codes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AuthServer stub = new AuthServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Authentication server stand-in on http://localhost:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        byte[] body = ("<?xml version=\"1.0\"?><response>" + answer(params) + "</response>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> params) {
        String action = params.get("action");
        String mode = params.get("mode");
        String code = params.getOrDefault("code", "");
        Account account = accounts.get(params.get("id"));
        if (account == null && !mode.equals("activate")) {
            return result("NOK:NODEVICE");
        }
        if ((mode.equals("activate") || mode.equals("reset")) && !codes.contains(code)) {
            return result("NOK:CODE");
        }
        String exchangeId = mode + "/" + params.get("id") + "/" + code;
        if (action.equals("setup")) {
            String key = CryptoUtil.randomHex(null);
            keys.put(exchangeId, key);
            return result("OK") + element("key", key);
        }
        String key = keys.remove(exchangeId);
        if (key == null) {
            return result("NOK:STATE");
        }
        boolean checksPin = mode.equals("otp") || mode.equals("password");
        if (checksPin && !CryptoUtil.decrypt(params.get("current"), key).equals(account.pin)) {
            return result("NOK:ACCESS");
        }
        if (action.equals("execute")) {
            for (String[] service : SERVICES) {
                if (service[0].equals(params.get("sid"))) {
                    account.sequence++;
                    return result("OK") + element("sequence", account.sequence) + element("encoding", service[2]);
                }
            }
            return result("NOK:NOSRV");
        }
        if (mode.equals("activate")) {
            account = new Account();
            accounts.put(account.id, account);
        }
        account.pin = CryptoUtil.decrypt(params.get("pin"), key);
        codes.remove(code);
        StringBuilder answer = new StringBuilder(result("OK"));
        answer.append(element("account", account.id)).append(element("key1", account.key1));
        answer.append(element("keyExtra", account.keyExtra)).append(element("keyK", account.keyK));
        answer.append(element("alias", account.alias)).append(element("time", CryptoUtil.currentTimeSeconds()));
        for (int i = 0; i < SERVICES.length; i++) {
            answer.append("<server>").append(element("id", SERVICES[i][0])).append(element("label", SERVICES[i][1]));
            answer.append(element("ksc", account.ksc[i])).append(element("setting", account.settings[i])).append("</server>");
        }
        return answer.toString();
    }

    private static String result(String code) {
        return element("result", code);
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }
}
