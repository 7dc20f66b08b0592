// Stand-in for the UC API server: login2, account, profile, Facebook link, callback, number parsing,
// bug reports, version check, push registration, SIP credential check and call statistics.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Accounts.Account;
import standin.StandInServer.Req;

public class UcApi {
    static final int MSISDN_RESEND_WAIT = 30;
    static final int EMAIL_RESEND_WAIT = 60;

    private static final Map<String, String> CALLING_CODES = new HashMap<String, String>();

    static {
        String table = "GB44 US1 CA1 IE353 FR33 DE49 ES34 IT39 NL31 BE32 LU352 CH41 AT43 SE46 NO47 DK45 FI358 IS354 "
                + "PL48 CZ420 SK421 HU36 RO40 BG359 GR30 PT351 MT356 CY357 HR385 SI386 EE372 LV371 LT370 UA380 "
                + "RU7 TR90 IL972 AE971 SA966 EG20 ZA27 NG234 KE254 IN91 PK92 CN86 HK852 JP81 KR82 SG65 MY60 TH66 "
                + "PH63 ID62 VN84 AU61 NZ64 BR55 AR54 MX52 CL56 CO57 PE51";
        for (String entry : table.split(" ")) {
            CALLING_CODES.put(entry.substring(0, 2), entry.substring(2));
        }
    }

    /** A pending out-of-band confirmation, done by a code or by the link in the e-mail. */
    static final class Validation {
        String code;
        long sentAt;
        boolean done;
    }

    /** One login attempt: (apiUser, deviceId, clientLoginSecret) with what it has proved. */
    static final class Session {
        final String msisdn;
        final String email;
        final Validation sms = new Validation();
        final Validation mail = new Validation();

        Session(String msisdn, String email) {
            this.msisdn = msisdn;
            this.email = email;
        }
    }

    private final Accounts accounts;
    private final int maxUsers;
    private final File releases;
    private final ContactsApi contacts;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Validation> links = new HashMap<String, Validation>();
    private final Map<String, Validation> deviceOps = new HashMap<String, Validation>();
    private final Map<String, String> pushTokens = new HashMap<String, String>();
    private final Map<String, String> smsTesters = new HashMap<String, String>();
    /** The beta users' numbers (E.164 digits), from the system property "standin.beta" (comma-separated). */
    private final List<String> betaNumbers = Arrays.asList(System.getProperty("standin.beta", "").split(","));
    /** scheme, host and port the client used, for links in messages */
    private String base;

    public UcApi(Accounts accounts, int maxUsers, File releases) {
        this.accounts = accounts;
        this.maxUsers = maxUsers;
        this.releases = releases;
        this.contacts = new ContactsApi(accounts);
    }

    public ContactsApi contacts() {
        return contacts;
    }

    public synchronized void handle(Req r) throws IOException {
        base = "http://" + r.ex.getRequestHeaders().getFirst("Host");
        String p = r.path;
        if (p.startsWith("/contacts2/") && !(p.startsWith("/contacts2/device/") && "DELETE".equals(r.method))) {
            contacts.handle(r);
        } else if (p.equals("/login2")) {
            login2(r);
        } else if (p.equals("/validate")) {
            Validation v = links.remove(r.get("key"));
            if (v != null) {
                v.done = true;
            }
            r.reply(v != null ? 200 : 404, "text/plain", v != null ? "Confirmed." : "Unknown or used link.");
        } else if (p.equals("/latestversion/android")) {
            latestVersion(r);
        } else if (p.startsWith("/download/")) {
            download(r);
        } else if (p.equals("/sdk/user/setpush")) {
            setPush(r);
        } else if (p.equals("/sdk/sip/register")) {
            Account a = accounts.bySdkUsername(r.get("user"));
            boolean ok = a != null && a.sipPassword.equals(r.get("pass"));
            r.reply(ok ? 200 : 403, "text/plain", ok ? "Registered" : "Invalid credentials");
        } else if (p.equals("/calllog")) {
            Multipart form = new Multipart(r);
            StandInServer.console("CALLLOG from " + form.text("currentUser") + " call " + form.text("callId") + ": "
                    + form.size("compressedCallStatistics") + " bytes");
            r.reply(200, "text/plain", "OK");
        } else if (p.equals("/bugreport")) {
            // The app's bug report carries no access token, only the sender's SIP user name.
            Multipart form = new Multipart(r);
            StandInServer.console("BUGREPORT from " + form.text("username") + ": " + form.text("report") + " " + form.names());
            r.json(Json.obj("success", true));
        } else {
            Account a = accounts.byToken(r.get("access_token"));
            if (a == null) {
                r.error(403, "Invalid access token.");
            } else if (p.equals("/userInfo")) {
                userInfo(r, a);
            } else if (p.equals("/account/delete")) {
                accounts.delete(a);
                contacts.accountsChanged();
                r.json(Json.obj("success", true));
            } else if (p.equals("/login/fb/validate")) {
                boolean ok = r.get("fbToken") != null && !r.get("fbToken").isEmpty();
                r.json(Json.obj("success", ok));
            } else if (p.equals("/login/fb/invalidate")) {
                r.json(Json.obj("success", true));
            } else if (p.equals("/logoutDevice") || (p.startsWith("/contacts2/device/") && "DELETE".equals(r.method))) {
                removeDevice(r, a);
            } else if (p.equals("/smstester/register")) {
                smsTesters.put(a.ucid + "/" + r.get("deviceid"), r.get("gcm_id"));
                r.json(Json.obj("success", true));
            } else if (p.equals("/conf")) {
                conf(r, a);
            } else if (p.equals("/parsePhoneNumber")) {
                String msisdn = e164(r.get("countryCode"), r.get("phoneNumber"));
                if (msisdn == null) {
                    r.error(400, "Cannot parse phone number.");
                } else {
                    r.json(Json.obj("msisdn", msisdn));
                }
            } else {
                r.reply(404, "text/plain", "No such endpoint: " + p);
            }
        }
    }

    // ---- login2 ----

    private void login2(Req r) throws IOException {
        String secret = r.get("clientLoginSecret");
        String device = r.get("deviceId");
        if (secret == null || device == null || r.get("apiUser") == null) {
            r.error(400, "apiUser, deviceId and clientLoginSecret are required.");
            return;
        }
        Account editing = null;
        if (r.get("access_token") != null) {
            editing = accounts.byToken(r.get("access_token"));
            if (editing == null) {
                r.error(403, "Invalid access token.");
                return;
            }
        }
        String email = r.get("email");
        if (email != null && email.trim().isEmpty()) {
            email = null;
        }
        List<String> invalid = new ArrayList<String>();
        String msisdn = editing != null ? editing.msisdn : null;
        if (r.get("phoneNumber") != null) {
            msisdn = e164(r.get("countryCode"), r.get("phoneNumber"));
        }
        if (msisdn == null) {
            invalid.add("msisdn");
        }
        // The pattern is simpler than RFC 5322: it rejects a quoted local part that holds a space
        // or '@', and it accepts some addresses the standard forbids, such as one with two dots in
        // a row before the '@'.
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            invalid.add("email");
        }
        if (!invalid.isEmpty()) {
            r.json(Json.obj("status", "notsent", "reason", "invalid_fields", "invalid_fields", invalid));
            return;
        }
        Account numberOwner = accounts.byMsisdn(msisdn);
        Account owner = editing != null ? editing : numberOwner;
        if (owner == null && accounts.all().size() >= maxUsers) {
            r.json(Json.obj("status", "notsent", "reason", "full"));
            return;
        }
        String key = r.get("apiUser") + "/" + device + "/" + secret;
        Session s = sessions.get(key);
        if (s == null || !s.msisdn.equals(msisdn) || !String.valueOf(s.email).equals(String.valueOf(email))) {
            s = new Session(msisdn, email);
            sessions.put(key, s);
        }

        Account emailOwner = email == null ? null : accounts.byEmail(email);
        boolean force = "true".equals(r.get("force"));
        Object emailAssoc = null;
        Object msisdnAssoc = null;
        if (emailOwner != null && emailOwner != owner) {
            emailAssoc = Json.obj("msisdn", maskMsisdn(emailOwner.msisdn));
        }
        if (editing != null && numberOwner != null && numberOwner != editing) {
            msisdnAssoc = numberOwner.email == null ? Json.obj() : Json.obj("email", maskEmail(numberOwner.email));
        } else if (editing == null && owner != null && email != null && owner.email != null
                && !owner.email.equalsIgnoreCase(email)) {
            msisdnAssoc = Json.obj("email", maskEmail(owner.email));
        }
        if (!force && (emailAssoc != null || msisdnAssoc != null)) {
            r.json(Json.obj("status", "notsent", "reason", "mismatch",
                    "currentAssocs", Json.obj("email", emailAssoc, "msisdn", msisdnAssoc)));
            return;
        }

        List<String> suppressed = r.get("suppressTokenSending") == null ? new ArrayList<String>()
                : Arrays.asList(r.get("suppressTokenSending").split(","));
        boolean needsSms = editing == null || !msisdn.equals(editing.msisdn);
        if (needsSms && !s.sms.done) {
            boolean call = "call".equals(r.get("requestRouteMsisdn"));
            if (!proveOrSend(r, s.sms, r.get("msisdnToken"), "msisdn", suppressed, MSISDN_RESEND_WAIT,
                    (call ? "CALL to +" : "SMS to +") + msisdn, "prettyMsisdn", pretty(msisdn))) {
                return;
            }
        }
        boolean needsEmail = email != null && (owner == null || !email.equalsIgnoreCase(owner.email));
        if (needsEmail && !s.mail.done) {
            if (!proveOrSend(r, s.mail, r.get("emailToken"), "email", suppressed, EMAIL_RESEND_WAIT,
                    "EMAIL to " + email, null, null)) {
                return;
            }
        }

        // Authorised.
        sessions.remove(key);
        boolean isNew = false;
        Account a = owner;
        if (a == null) {
            a = accounts.create(msisdn, null);
            isNew = true;
        }
        if (numberOwner != null && numberOwner != a) {
            numberOwner.msisdn = null;
        }
        a.msisdn = msisdn;
        if (email != null) {
            if (emailOwner != null && emailOwner != a) {
                emailOwner.email = null;
            }
            a.email = email;
        }
        if (r.get("countryCode") != null) {
            a.country = r.get("countryCode");
        }
        String token = r.get("access_token");
        if (editing == null) {
            accounts.revokeDevice(a, device);
            token = accounts.issueToken(a, device);
        }
        contacts.accountsChanged();
        Map<String, Object> reply = Json.obj("status", "authorized", "isNewUser", String.valueOf(isNew),
                "sdk_username", a.sdkUsername, "sdk_password", a.sipPassword, "access_token", token,
                "msisdn", a.msisdn, "im_username", a.ucid, "isBetaUser", betaNumbers.contains(a.msisdn));
        if (a.name != null) {
            reply.put("display_name", a.name);
        }
        r.json(reply);
    }

    /**
     * Checks the code offered for one token kind, or sends a new one. Returns true when that kind
     * is proved; otherwise it has replied.
     */
    private boolean proveOrSend(Req r, Validation v, String offered, String kind, List<String> suppressed,
            int waitSeconds, String to, String extraKey, String extraValue) throws IOException {
        String waitKey = kind + "ResendWait";
        if (offered != null) {
            if (v.code != null && v.code.equals(offered.trim())) {
                v.done = true;
                return true;
            }
            r.json(Json.obj("status", "unauthorized", "reason", "token_incorrect", "incorrect_tokens", Arrays.asList(kind)));
            return false;
        }
        if (suppressed.contains(kind)) {
            r.json(Json.obj("status", "unauthorized", "reason", "token_not_validated", "unvalidated_tokens", Arrays.asList(kind)));
            return false;
        }
        long left = v.sentAt + waitSeconds * 1000L - System.currentTimeMillis();
        if (v.code != null && left > 0) {
            r.json(Json.obj("status", "unauthorized", "reason", "toosoon", waitKey, (int) ((left + 999) / 1000)));
            return false;
        }
        v.code = Accounts.randomDigits(6);
        v.sentAt = System.currentTimeMillis();
        String line = to + ": your code is " + v.code;
        if ("email".equals(kind)) {
            String link = Accounts.randomHex(24);
            links.put(link, v);
            line += ", or confirm at " + base + "/validate?key=" + link;
        }
        StandInServer.console(line);
        Map<String, Object> reply = Json.obj("status", "sent", "sent", Arrays.asList(kind), waitKey, waitSeconds);
        if (extraKey != null) {
            reply.put(extraKey, extraValue);
        }
        r.json(reply);
        return false;
    }

    // ---- account ----

    private void userInfo(Req r, Account a) throws IOException {
        if ("POST".equals(r.method)) {
            if (r.get("name") != null) {
                a.name = r.get("name");
            }
            if (r.get("profileImageUrl") != null) {
                a.profileImageUrl = r.get("profileImageUrl");
            }
            if (r.get("coverImageUrl") != null) {
                a.coverImageUrl = r.get("coverImageUrl");
            }
            contacts.accountsChanged();
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        putIf(info, "name", a.name);
        putIf(info, "profileImageUrl", a.profileImageUrl);
        putIf(info, "coverImageUrl", a.coverImageUrl);
        r.json(info);
    }

    /**
     * Logging out or removing the contacts of another device needs the owner's confirmation by
     * e-mail when the account has one; the client polls with the same clientSecret.
     */
    private void removeDevice(Req r, Account a) throws IOException {
        String target = r.get("device_id");
        String self = a.tokens.get(r.get("access_token"));
        if (a.email != null && target != null && !target.equals(self)) {
            String secret = r.get("clientSecret");
            Validation v = deviceOps.get(a.ucid + "/" + secret);
            if (v == null || !v.done) {
                if (v == null || !"email".equals(r.get("suppressTokenSending"))) {
                    v = new Validation();
                    deviceOps.put(a.ucid + "/" + secret, v);
                    String link = Accounts.randomHex(24);
                    links.put(link, v);
                    StandInServer.console("EMAIL to " + a.email + ": confirm removing device " + target
                            + " at " + base + "/validate?key=" + link);
                }
                r.json(Json.obj("success", false, "sent", Arrays.asList("email")));
                return;
            }
            deviceOps.remove(a.ucid + "/" + secret);
        }
        boolean logout = r.path.equals("/logoutDevice");
        if (logout) {
            accounts.revokeDevice(a, target);
        }
        if (!logout || "true".equals(r.get("deleteContacts"))) {
            contacts.removeDevice(a, target);
        }
        r.json(Json.obj("success", true));
    }

    private void conf(Req r, Account a) throws IOException {
        String src = e164(r.get("country"), r.get("src"));
        String dest = e164(r.get("country"), r.get("dest"));
        if (src == null || dest == null) {
            r.error(400, "Cannot parse the numbers to connect.");
            return;
        }
        StandInServer.console("CALLBACK for " + a.ucid + ": calling +" + src + ", then connecting +" + dest);
        r.json(Json.obj("success", true));
    }

    private void setPush(Req r) throws IOException {
        Account a = accounts.bySdkUsername(r.get("user"));
        if (a == null || !a.sipPassword.equals(r.get("pass"))) {
            r.reply(403, "text/plain", "Invalid credentials");
            return;
        }
        String key = a.ucid + "/" + r.get("deviceid");
        if ("1".equals(r.get("enabled"))) {
            pushTokens.put(key, r.get("devicetoken"));
        } else {
            pushTokens.remove(key);
        }
        r.reply(200, "text/plain", "Push settings updated successfully");
    }

    /** The newest release is the highest build among the files "<version>-<build>.apk" in the releases folder. */
    private void latestVersion(Req r) throws IOException {
        String best = null;
        int bestBuild = 0;
        File[] files = releases == null ? null : releases.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.matches("[^-]+-\\d+\\.apk") && Integer.parseInt(n.replaceAll(".*-(\\d+)\\.apk", "$1")) > bestBuild) {
                    bestBuild = Integer.parseInt(n.replaceAll(".*-(\\d+)\\.apk", "$1"));
                    best = n;
                }
            }
        }
        if (best == null) {
            r.json(Json.obj("version", "0", "build", 0));
        } else {
            r.json(Json.obj("version", best.substring(0, best.indexOf('-')), "build", bestBuild,
                    "downloadLink", base + "/download/" + best));
        }
    }

    private void download(Req r) throws IOException {
        File f = new File(releases, r.path.substring("/download/".length()));
        if (releases == null || !f.isFile() || !f.getParentFile().equals(releases)) {
            r.reply(404, "text/plain", "No such release.");
            return;
        }
        byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
        r.ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        r.ex.sendResponseHeaders(200, data.length);
        r.ex.getResponseBody().write(data);
        r.ex.getResponseBody().close();
    }

    // ---- numbers ----

    /** E.164 digits (no '+') from a country (ISO alpha-2) and a national or international number; null if invalid. */
    public static String e164(String country, String number) {
        if (number == null) {
            return null;
        }
        String n = number.trim();
        boolean international = n.startsWith("+") || n.startsWith("00");
        String digits = n.replaceAll("[\\s().\\-/]", "");
        if (!digits.matches("\\+?\\d+")) {
            return null;
        }
        digits = digits.replace("+", "");
        if (international) {
            digits = n.startsWith("00") ? digits.substring(2) : digits;
        } else {
            String cc = country == null ? null : CALLING_CODES.get(country.toUpperCase());
            if (cc == null) {
                return null;
            }
            if (digits.startsWith(cc) && digits.length() >= cc.length() + 9) {
                // Already international, written without '+' (as the app shows its own msisdn).
                digits = digits.substring(cc.length());
            } else if (cc.equals("1") && digits.length() == 11 && digits.startsWith("1")) {
                digits = digits.substring(1);
            } else if (!cc.equals("39") && digits.startsWith("0")) {
                digits = digits.substring(1);
            }
            digits = cc + digits;
        }
        // E.164 allows at most 15 digits; the lower bound of 8 is not from E.164 and rejects
        // shorter numbers.
        return digits.length() >= 8 && digits.length() <= 15 && !digits.startsWith("0") ? digits : null;
    }

    static String pretty(String msisdn) {
        for (int len = 1; len <= 3; len++) {
            if (CALLING_CODES.containsValue(msisdn.substring(0, len))) {
                return "+" + msisdn.substring(0, len) + " " + msisdn.substring(len);
            }
        }
        return "+" + msisdn;
    }

    static String maskMsisdn(String msisdn) {
        if (msisdn == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("+").append(msisdn.substring(0, 2));
        for (int i = 2; i < msisdn.length() - 3; i++) {
            sb.append('*');
        }
        return sb.append(msisdn.substring(msisdn.length() - 3)).toString();
    }

    static String maskEmail(String email) {
        int at = email.indexOf('@');
        return email.charAt(0) + "***" + email.substring(at);
    }

    private static void putIf(Map<String, Object> m, String key, Object value) {
        if (value != null) {
            m.put(key, value);
        }
    }
}
