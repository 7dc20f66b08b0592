// Stand-in for the UC API contacts v2 service: device uploads, merged contacts with an edit layer,
// unrecognised contacts, versioned deltas, and the devices of an account.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Accounts.Account;
import standin.StandInServer.Req;

public class ContactsApi {
    /** Fields a contact edit replaces as a whole. */
    private static final String[] EDIT_KEYS = {"fn", "n", "tel", "email", "photo", "org"};

    static final class Device {
        String name;
        String model;
        String country;
        int uploadVer;
        final Map<String, Map<String, Object>> contacts = new LinkedHashMap<String, Map<String, Object>>();
    }

    /** Keeps the last rendering of each id and the version at which it changed, for deltas. */
    static final class Versioned {
        int version;
        final Map<String, String> rendered = new HashMap<String, String>();
        final Map<String, Integer> changedAt = new HashMap<String, Integer>();

        void update(Map<String, Map<String, Object>> now) {
            boolean bumped = false;
            Set<String> ids = new HashSet<String>(rendered.keySet());
            ids.addAll(now.keySet());
            for (String id : ids) {
                String text = now.containsKey(id) ? Json.write(now.get(id)) : null;
                if (text == null ? rendered.containsKey(id) : !text.equals(rendered.get(id))) {
                    if (!bumped) {
                        version++;
                        bumped = true;
                    }
                    changedAt.put(id, version);
                    if (text == null) {
                        rendered.remove(id);
                    } else {
                        rendered.put(id, text);
                    }
                }
            }
        }

        Map<String, Object> since(int base) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Integer> e : changedAt.entrySet()) {
                if (e.getValue() > base) {
                    String text = rendered.get(e.getKey());
                    if (text != null) {
                        out.put(e.getKey(), Json.parse(text));
                    } else if (base >= 0) {
                        out.put(e.getKey(), null);
                    }
                }
            }
            return out;
        }
    }

    /** One account's address book. */
    static final class Book {
        final Map<String, Device> devices = new LinkedHashMap<String, Device>();
        /** merged id to its edit layer (fields made in the app) */
        final Map<String, Map<String, Object>> edits = new HashMap<String, Map<String, Object>>();
        /** ids of contacts made in the app, which have no device member */
        final Set<String> appMade = new HashSet<String>();
        /** origin to the merged id it was forced into by x-force-merge / x-force-split */
        final Map<String, String> forced = new HashMap<String, String>();
        final Map<String, String> splitFrom = new HashMap<String, String>();
        final Map<String, String> lastId = new HashMap<String, String>();
        /** origins of contacts deleted in the app */
        final Set<String> hidden = new HashSet<String>();
        final Map<String, Map<String, Object>> unrecognised = new LinkedHashMap<String, Map<String, Object>>();
        final Versioned merged = new Versioned();
        final Versioned unrec = new Versioned();
        /** current groups: merged id to member origins */
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        int nextId;

        String newId() {
            return "m" + (++nextId);
        }
    }

    /** A value of one field (a number, an e-mail, a name...) with the origins that hold it. */
    static final class Entry {
        final String identity;
        final Map<String, Object> attrs;
        final List<String> origins = new ArrayList<String>();

        Entry(String identity, Map<String, Object> attrs) {
            this.identity = identity;
            this.attrs = attrs;
        }
    }

    private final Accounts accounts;
    private final Map<String, Book> books = new HashMap<String, Book>();

    public ContactsApi(Accounts accounts) {
        this.accounts = accounts;
    }

    private Book book(Account a) {
        Book b = books.get(a.ucid);
        if (b == null) {
            b = new Book();
            books.put(a.ucid, b);
        }
        return b;
    }

    public void handle(Req r) throws IOException {
        Account a = accounts.byToken(r.get("access_token"));
        if (a == null) {
            r.error(403, "Invalid access token.");
            return;
        }
        Book b = book(a);
        String p = r.path;
        if (p.startsWith("/contacts2/device/") && "PUT".equals(r.method)) {
            upload(r, a, b, p.substring("/contacts2/device/".length()));
        } else if (p.equals("/contacts2/merged") && "GET".equals(r.method)) {
            int base = intParam(r, "baseVer");
            int unrecBase = intParam(r, "unrecBaseVer");
            if (base > b.merged.version || unrecBase > b.unrec.version) {
                r.error(400, "Versions unknown to the server; sync again from scratch.");
                return;
            }
            r.json(Json.obj("merged-contacts", b.merged.since(base), "version", b.merged.version,
                    "unrecognised-contacts", b.unrec.since(unrecBase),
                    "unrecognised-contacts-version", b.unrec.version));
        } else if (p.startsWith("/contacts2/merged/") && "GET".equals(r.method)) {
            String id = p.substring("/contacts2/merged/".length());
            if (!b.groups.containsKey(id)) {
                r.error(404, "No such contact.");
                return;
            }
            r.json(Json.obj("contact", render(a, b, id, true)));
        } else if (p.equals("/contacts2/merged") && "PUT".equals(r.method)) {
            edit(r, a, b);
        } else if (p.equals("/contacts2/unrecognised") && "PUT".equals(r.method)) {
            Map<String, Object> body = Json.object(r.text());
            Map<String, Object> list = asMap(body.get("contacts"));
            for (Object c : list.values()) {
                if (c != null) {
                    Map<String, Object> contact = asMap(c);
                    contact.put("country", body.get("country"));
                    b.unrecognised.put("r" + (++b.nextId), contact);
                }
            }
            recompute(a, b);
            r.json(Json.obj("success", true, "unrecognised-contacts-version", b.unrec.version));
        } else if (p.equals("/contacts2/devices")) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            Set<String> ids = new HashSet<String>(a.tokens.values());
            ids.addAll(b.devices.keySet());
            for (String id : ids) {
                Device d = b.devices.get(id);
                out.put(id, Json.obj("deviceName", d == null ? "Unknown" : d.name, "deviceModel", d == null || d.model == null ? "" : d.model,
                        "contactsCount", d == null ? 0 : d.contacts.size(), "loggedIn", a.tokens.containsValue(id)));
            }
            r.json(Json.obj("devices", out));
        } else if (p.equals("/contacts2/renameDevice")) {
            Device d = b.devices.get(r.get("device_id"));
            if (d == null) {
                r.error(404, "No such device.");
                return;
            }
            d.name = r.get("device_name");
            r.json(Json.obj("success", true));
        } else {
            r.reply(404, "text/plain", "No such endpoint: " + p);
        }
    }

    private void upload(Req r, Account a, Book b, String deviceId) throws IOException {
        int base = intParam(r, "baseVer");
        Device d = b.devices.get(deviceId);
        if (base < 0) {
            Device fresh = new Device();
            fresh.uploadVer = d == null ? 0 : d.uploadVer;
            d = fresh;
            b.devices.put(deviceId, d);
        } else if (d == null || d.uploadVer != base) {
            r.error(400, "Upload version " + base + " does not match the server's; upload everything again.");
            return;
        }
        Map<String, Object> body = Json.object(r.text());
        for (Map.Entry<String, Object> e : asMap(body.get("contacts")).entrySet()) {
            String origin = "device-" + deviceId + "-" + e.getKey();
            if (e.getValue() == null) {
                d.contacts.remove(e.getKey());
                b.hidden.remove(origin);
            } else {
                d.contacts.put(e.getKey(), asMap(e.getValue()));
            }
        }
        d.name = str(body.get("deviceName"), d.name);
        d.model = str(body.get("deviceModel"), d.model);
        d.country = str(body.get("country"), a.country);
        d.uploadVer++;
        recompute(a, b);
        r.json(Json.obj("success", true, "version", d.uploadVer));
    }

    private void edit(Req r, Account a, Book b) throws IOException {
        Map<String, Object> body = Json.object(r.text());
        for (Map.Entry<String, Object> e : asMap(body.get("merged-contacts")).entrySet()) {
            String id = e.getKey();
            List<String> members = b.groups.get(id);
            if (e.getValue() == null) {
                if (members != null) {
                    for (String origin : members) {
                        b.hidden.add(origin);
                    }
                }
                b.edits.remove(id);
                b.appMade.remove(id);
                continue;
            }
            Map<String, Object> fields = asMap(e.getValue());
            if (members == null) {
                id = b.newId();
                b.appMade.add(id);
            }
            Map<String, Object> before = members == null ? null : render(a, b, id, true);
            for (Object o : list(fields.remove("x-force-merge"))) {
                String origin = str(asMap(o).get("text"), null);
                if (origin != null) {
                    b.forced.put(origin, id);
                    b.splitFrom.remove(origin);
                    if (members != null) {
                        for (String m : members) {
                            b.forced.put(m, id);
                        }
                    }
                }
            }
            for (Object o : list(fields.remove("x-force-split"))) {
                String origin = str(asMap(o).get("text"), null);
                if (origin != null && members != null && members.contains(origin)) {
                    b.forced.put(origin, b.newId());
                    b.splitFrom.put(origin, id);
                }
            }
            Map<String, Object> layer = new LinkedHashMap<String, Object>();
            for (String key : EDIT_KEYS) {
                layer.put(key, list(fields.get(key)));
            }
            // Linking or unlinking alone sends the fields back unchanged: that is no edit.
            if (before == null || !sameFields(before, layer)) {
                b.edits.put(id, layer);
            }
        }
        recompute(a, b);
        r.json(Json.obj("success", true, "version", b.merged.version));
    }

    public synchronized void removeDevice(Account a, String deviceId) {
        Book b = book(a);
        b.devices.remove(deviceId);
        recompute(a, b);
    }

    /** Registered users, names or photos changed: every book renders again. */
    public synchronized void accountsChanged() {
        for (String ucid : new ArrayList<String>(books.keySet())) {
            Account a = accounts.bySdkUsername(ucid);
            if (a == null) {
                books.remove(ucid);
            } else {
                recompute(a, books.get(ucid));
            }
        }
    }

    // ---- grouping and rendering ----

    private void recompute(Account a, Book b) {
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        for (String id : b.appMade) {
            add(groups, id, "uced-" + a.ucid + "-" + id);
        }
        // Device contacts: forced ones go where forced; the others join when they share a number or e-mail.
        Map<String, String> parent = new LinkedHashMap<String, String>();
        Map<String, String> byIdentity = new HashMap<String, String>();
        for (Map.Entry<String, Device> de : b.devices.entrySet()) {
            for (Map.Entry<String, Map<String, Object>> ce : de.getValue().contacts.entrySet()) {
                String origin = "device-" + de.getKey() + "-" + ce.getKey();
                if (b.hidden.contains(origin)) {
                    continue;
                }
                if (b.forced.containsKey(origin)) {
                    add(groups, b.forced.get(origin), origin);
                    continue;
                }
                parent.put(origin, origin);
                for (Entry en : entries(ce.getValue(), de.getValue().country, origin)) {
                    if (en.identity.startsWith("tel:") || en.identity.startsWith("email:")) {
                        String other = byIdentity.get(en.identity);
                        if (other == null) {
                            byIdentity.put(en.identity, origin);
                        } else {
                            parent.put(find(parent, origin), find(parent, other));
                        }
                    }
                }
            }
        }
        Map<String, List<String>> auto = new LinkedHashMap<String, List<String>>();
        for (String origin : parent.keySet()) {
            add(auto, find(parent, origin), origin);
        }
        for (List<String> members : auto.values()) {
            String id = null;
            for (String m : members) {
                String last = b.lastId.get(m);
                if (last != null && !groups.containsKey(last)) {
                    id = last;
                    break;
                }
            }
            if (id == null) {
                id = b.newId();
            }
            groups.put(id, members);
        }
        b.lastId.clear();
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            for (String m : g.getValue()) {
                b.lastId.put(m, g.getKey());
            }
        }
        b.groups = groups;
        b.edits.keySet().retainAll(groups.keySet());

        Map<String, Map<String, Object>> now = new LinkedHashMap<String, Map<String, Object>>();
        Set<String> numbers = new HashSet<String>();
        for (String id : groups.keySet()) {
            Map<String, Object> c = render(a, b, id, false);
            now.put(id, c);
            for (Object t : list(c.get("tel"))) {
                numbers.add(str(asMap(t).get("uri"), ""));
            }
        }
        b.merged.update(now);

        Map<String, Map<String, Object>> unrec = new LinkedHashMap<String, Map<String, Object>>();
        for (Map.Entry<String, Map<String, Object>> u : b.unrecognised.entrySet()) {
            Map<String, Object> c = new LinkedHashMap<String, Object>(u.getValue());
            String country = str(c.remove("country"), a.country);
            List<Object> tels = new ArrayList<Object>();
            for (Entry en : entries(c, country, null)) {
                if (en.identity.startsWith("tel:")) {
                    tels.add(en.attrs);
                }
            }
            c.put("tel", tels);
            if (tels.isEmpty() || !numbers.contains(str(asMap(tels.get(0)).get("uri"), ""))) {
                unrec.put(u.getKey(), c);
            }
        }
        b.unrec.update(unrec);
    }

    /**
     * One merged contact. The list form (detailed=false) carries live values only, with UC users
     * marked on their numbers; the detailed form lists every value with its origins, plus the
     * merge and split rules that hold for it.
     */
    private Map<String, Object> render(Account a, Book b, String id, boolean detailed) {
        Map<String, Map<String, Entry>> fields = new LinkedHashMap<String, Map<String, Entry>>();
        for (String origin : b.groups.get(id)) {
            String[] seg = origin.split("-");
            if (!"device".equals(seg[0])) {
                continue;
            }
            Device d = b.devices.get(seg[1]);
            for (Entry en : entries(d.contacts.get(seg[2]), d.country, origin)) {
                merge(fields, en);
            }
        }
        Map<String, Object> layer = b.edits.get(id);
        if (layer != null) {
            String ucedOrigin = "uced-" + a.ucid + "-" + id;
            for (String key : EDIT_KEYS) {
                Map<String, Entry> edited = new LinkedHashMap<String, Entry>();
                Map<String, Object> one = Json.obj(key, layer.get(key));
                for (Entry en : entries(one, a.country, ucedOrigin)) {
                    Entry old = fields.containsKey(key) ? fields.get(key).get(en.identity) : null;
                    if (old != null) {
                        en.origins.addAll(0, old.origins);
                    }
                    edited.put(en.identity, en);
                }
                fields.put(key, edited);
            }
        }
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Map<String, Entry>> f : fields.entrySet()) {
            List<Object> values = new ArrayList<Object>();
            for (Entry en : f.getValue().values()) {
                Map<String, Object> v = new LinkedHashMap<String, Object>(en.attrs);
                v.put("origin", Json.write(en.origins));
                values.add(v);
            }
            if (values.isEmpty()) {
                continue;
            }
            if (!detailed && (f.getKey().equals("fn") || f.getKey().equals("n"))) {
                Map<String, Object> first = asMap(values.get(0));
                c.put(f.getKey(), f.getKey().equals("fn") ? first.get("text") : first);
            } else {
                c.put(f.getKey(), values);
            }
        }
        if (!detailed) {
            c.put("ct", new ArrayList<Object>(b.groups.get(id)));
            // Contacts who use the app show their own profile picture and cover when they have no other.
            for (Object t : list(c.get("tel"))) {
                String ucid = str(asMap(t).get("ucUser"), null);
                Account user = accounts.bySdkUsername(ucid);
                if (user != null && !c.containsKey("photo") && user.profileImageUrl != null) {
                    c.put("photo", Json.list(Json.obj("text", user.profileImageUrl, "prefer", "true")));
                }
                if (user != null && !c.containsKey("coverPhoto") && user.coverImageUrl != null) {
                    c.put("coverPhoto", Json.list(Json.obj("text", user.coverImageUrl)));
                }
            }
        } else {
            List<Object> merges = new ArrayList<Object>();
            List<Object> splits = new ArrayList<Object>();
            for (Map.Entry<String, String> f : b.forced.entrySet()) {
                if (f.getValue().equals(id)) {
                    merges.add(Json.obj("text", f.getKey()));
                }
            }
            for (Map.Entry<String, String> s : b.splitFrom.entrySet()) {
                if (s.getValue().equals(id)) {
                    splits.add(Json.obj("text", s.getKey()));
                }
            }
            if (!merges.isEmpty()) {
                c.put("x-force-merge", merges);
            }
            if (!splits.isEmpty()) {
                c.put("x-force-split", splits);
            }
        }
        return c;
    }

    /** Splits a contact (device upload form or field-array form) into entries, each with an identity. */
    private List<Entry> entries(Map<String, Object> contact, String country, String origin) {
        List<Entry> out = new ArrayList<Entry>();
        for (String key : new String[]{"fn", "n", "tel", "email", "photo", "org"}) {
            Object value = contact.get(key);
            List<Object> values = value instanceof List ? list(value) : value == null ? new ArrayList<Object>() : Json.list(value);
            for (Object v : values) {
                Map<String, Object> attrs = v instanceof Map ? new LinkedHashMap<String, Object>(asMap(v))
                        : Json.obj(key.equals("n") ? "given" : "text", String.valueOf(v));
                attrs.remove("origin");
                attrs.remove("deletedBy");
                String identity;
                if (key.equals("tel")) {
                    String text = str(attrs.get("text"), "");
                    String msisdn = UcApi.e164(country, text);
                    identity = "tel:" + (msisdn != null ? msisdn : text.replaceAll("[^\\d+]", ""));
                    if (msisdn != null) {
                        attrs.put("uri", "tel:+" + msisdn);
                        Account user = accounts.byMsisdn(msisdn);
                        if (user != null) {
                            attrs.put("network", "uc");
                            attrs.put("ucUser", user.ucid);
                            attrs.put("ucUserActive", "true");
                        }
                    }
                } else if (key.equals("email")) {
                    identity = "email:" + str(attrs.get("text"), "").toLowerCase();
                } else if (key.equals("n")) {
                    identity = "n:" + str(attrs.get("given"), "") + "/" + str(attrs.get("surname"), "");
                } else if (key.equals("org")) {
                    identity = "org:" + str(attrs.get("company"), "");
                } else {
                    identity = key + ":" + str(attrs.get("text"), "");
                }
                if (identity.endsWith(":") || identity.equals("tel:") || identity.equals("n:/")) {
                    continue;
                }
                Entry en = new Entry(identity, attrs);
                if (origin != null) {
                    en.origins.add(origin);
                }
                out.add(en);
            }
        }
        return out;
    }

    private static void merge(Map<String, Map<String, Entry>> fields, Entry en) {
        String key = en.identity.substring(0, en.identity.indexOf(':'));
        Map<String, Entry> m = fields.get(key);
        if (m == null) {
            m = new LinkedHashMap<String, Entry>();
            fields.put(key, m);
        }
        Entry old = m.get(en.identity);
        if (old == null) {
            m.put(en.identity, en);
        } else {
            for (String o : en.origins) {
                if (!old.origins.contains(o)) {
                    old.origins.add(o);
                }
            }
        }
    }

    /** Whether an edit layer holds exactly the values the contact shows already. */
    private boolean sameFields(Map<String, Object> shown, Map<String, Object> layer) {
        Set<String> a = new HashSet<String>();
        Set<String> b = new HashSet<String>();
        for (Entry en : entries(shown, null, null)) {
            a.add(en.identity);
        }
        for (Entry en : entries(layer, null, null)) {
            b.add(en.identity);
        }
        return a.equals(b);
    }

    private static String find(Map<String, String> parent, String x) {
        while (!parent.get(x).equals(x)) {
            x = parent.get(x);
        }
        return x;
    }

    private static void add(Map<String, List<String>> groups, String id, String origin) {
        List<String> l = groups.get(id);
        if (l == null) {
            l = new ArrayList<String>();
            groups.put(id, l);
        }
        l.add(origin);
    }

    private static int intParam(Req r, String name) {
        try {
            return Integer.parseInt(r.get(name));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    static String str(Object o, String fallback) {
        return o == null ? fallback : String.valueOf(o);
    }
}
