// Stand-in server's user and access-token store, shared by the UC API and the Glow stand-ins.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Account {
        public final String ucid;
        public String msisdn;
        public String email;
        public String name;
        public String country;
        public String accessToken;
        public final String sdkUsername;
        public final String sipPassword;
        public String profileImageUrl;
        public String coverImageUrl;
        /** access token to device id, one per logged-in device */
        public final Map<String, String> tokens = new LinkedHashMap<String, String>();

        Account(String ucid, String msisdn, String email) {
            this.ucid = ucid;
            this.sdkUsername = ucid;
            this.msisdn = msisdn;
            this.email = email;
            this.sipPassword = randomHex(12);
        }
    }

    private final Map<String, Account> byUcid = new LinkedHashMap<String, Account>();
    private final Map<String, Account> byToken = new HashMap<String, Account>();

    public static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    public static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** msisdn as E.164 digits without "+". */
    public synchronized Account create(String msisdn, String email) {
        String ucid;
        do {
            ucid = "u" + randomDigits(9);
        } while (byUcid.containsKey(ucid));
        Account a = new Account(ucid, msisdn, email);
        byUcid.put(ucid, a);
        return a;
    }

    public synchronized Account byMsisdn(String msisdn) {
        for (Account a : byUcid.values()) {
            if (msisdn != null && msisdn.equals(a.msisdn)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byEmail(String email) {
        for (Account a : byUcid.values()) {
            if (email != null && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    public synchronized Account bySdkUsername(String sdkUsername) {
        return sdkUsername == null ? null : byUcid.get(sdkUsername);
    }

    public synchronized List<Account> all() {
        return new ArrayList<Account>(byUcid.values());
    }

    /** Issues a new access token for one device of the account; it becomes the account's accessToken. */
    public synchronized String issueToken(Account a, String deviceId) {
        String token = randomHex(32);
        a.tokens.put(token, deviceId);
        a.accessToken = token;
        byToken.put(token, a);
        return token;
    }

    /** Revokes every token of the account held by that device. */
    public synchronized void revokeDevice(Account a, String deviceId) {
        for (String token : new ArrayList<String>(a.tokens.keySet())) {
            if (deviceId != null && deviceId.equals(a.tokens.get(token))) {
                a.tokens.remove(token);
                byToken.remove(token);
            }
        }
    }

    public synchronized void delete(Account a) {
        for (String token : a.tokens.keySet()) {
            byToken.remove(token);
        }
        byUcid.remove(a.ucid);
    }
}
