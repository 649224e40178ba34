import app.sync.TokenManager;

/**
 * The library as an app uses it: activates a token, prints an online and an offline code for each
 * service, then the state text that the app would save. Arguments: the server's URL, a one-time
 * code, a PIN.
 */
public class Example {
    public static void main(String[] args) {
        String code = args[1];
        String pin = args[2];
        TokenManager token = new TokenManager();
        token.setServerUrl(args[0]);
        token.setDeviceInfo("example-device", "example-model");
        token.loadSession("");
        long result = token.requestActivation(code);
        if (result == 0) {
            result = token.completeActivation(code, pin, "example");
        }
        if (result != 0) {
            System.out.println("activation refused: " + result);
            return;
        }
        for (int i = 0; token.startOtp(i) == 0; i++) {
            long online = token.requestOtp(i, pin);
            token.beginOtpWindow(i);
            String offline = token.generateCode(pin);
            System.out.println("service " + i + ": online " + (online == 0 ? token.getOtpValue() : "refused " + online)
                    + ", offline " + offline);
        }
        System.out.println("state: " + token.getSessionInfo());
    }
}
