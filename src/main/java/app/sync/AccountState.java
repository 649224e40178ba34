package app.sync;

/**
 * The account's state: the account and its keys, its OTP servers (services) and the traces of the
 * last OTP generations. serialize() writes it into one text, fields separated by "&&", and the
 * constructor reads such a text back.
 */
public class AccountState {
    static final String SEPARATOR = "&&";
    String accountId = "";
    String accountLabel = "";
    // Server URL of the account, used instead of TokenManager.serverUrl when set
    String server = "";
    String key1 = "";
    // keyExtra, keyK and the settings are kept encrypted under the Kma
    String keyExtra = "";
    String keyK = "";
    String alias = "";
    String defi = "";
    String recentRands = "";
    long serverTotal = 0;
    long serverCount = 0;
    long serverFlags = 0;
    String[] serverIds = new String[0];
    // Label of each server: option letter, scode, then the code format
    String[] serverLabels = new String[0];
    String[] serverKsc = new String[0];
    String[] serverSettings = new String[0];
    long updateTime = 0;
    long lastOtpTime = 0;
    long previousOtpTime = 0;
    long oldestOtpTime = 0;
    long lastMark = 0;
    long syncMark = 0;
    long versionFlag = 0;
    long syncFlags = 0;
    boolean loaded = false;
    // Set when the state changed since it was last serialized
    boolean dirty = false;

    public AccountState(String info, TokenManager manager) {
        DelimitedReader reader = new DelimitedReader(info, SEPARATOR);
        accountId = reader.next();
        if (!hasAccountId()) {
            return;
        }
        accountLabel = reader.next();
        server = reader.next();
        key1 = reader.next();
        keyExtra = reader.next();
        keyK = reader.next();
        alias = reader.next();
        defi = reader.next();
        recentRands = reader.next();
        serverCount = reader.nextLong();
        serverFlags = reader.nextLong();
        updateTime = reader.nextLong();
        lastOtpTime = reader.nextLong();
        previousOtpTime = reader.nextLong();
        oldestOtpTime = reader.nextLong();
        lastMark = reader.nextLong();
        syncMark = reader.nextLong();
        versionFlag = reader.nextLong();
        syncFlags = reader.nextLong();
        loaded = reader.nextLong() == 1;
        allocateServers((int) reader.nextLong());
        for (int i = 0; i < serverTotal; i++) {
            serverIds[i] = reader.next();
            serverLabels[i] = reader.next();
            serverKsc[i] = reader.next();
            serverSettings[i] = reader.next();
        }
    }

    void allocateServers(int total) {
        serverTotal = total;
        serverIds = new String[total];
        serverLabels = new String[total];
        serverKsc = new String[total];
        serverSettings = new String[total];
    }

    public String serialize() {
        Object[] fields = {accountId, accountLabel, server, key1, keyExtra, keyK, alias, defi,
            recentRands, serverCount, serverFlags, updateTime, lastOtpTime, previousOtpTime,
            oldestOtpTime, lastMark, syncMark, versionFlag, syncFlags, loaded ? 1 : 0, serverTotal};
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            text.append(fields[i]).append(SEPARATOR);
        }
        for (int i = 0; i < serverTotal; i++) {
            text.append(serverIds[i]).append(SEPARATOR).append(serverLabels[i]).append(SEPARATOR);
            text.append(serverKsc[i]).append(SEPARATOR).append(serverSettings[i]).append(SEPARATOR);
        }
        dirty = false;
        return text.toString();
    }

    public boolean hasAccountId() {
        return accountId.length() > 0;
    }

    public int indexOfServer(String id) {
        for (int i = 0; i < serverTotal; i++) {
            if (serverIds[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public String getSetting(String id) {
        return serverSettings[indexOfServer(id)];
    }

    public void markDirty() {
        dirty = true;
    }
}
