// Stand-in for the Glow messaging server: a versioned resource store with links, feeds, presence and content limits.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every PUT and DELETE takes the next value of one server-wide version counter. Paths are kept
 * exactly as sent (never percent-decoded). The store is shared by all instances of the service.
 */
public class GlowService implements HttpHandler {
    static final long KEEP_ALIVE_MS = 5000;
    static final long LONGPOLL_HOLD_MS = 15000;
    static final long LONGPOLL_ONLINE_MS = 25000;
    static final String HARD_LIMIT = "26214400";
    static final String SOFT_LIMIT = "10485760";
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern ENABLED_FALSE = Pattern.compile("\"enabled\"\\s*:\\s*false");
    private static final Pattern ROOM_METADATA = Pattern.compile("/uc/rooms/v2/((?!OneToOne/)[^/]+/[^/]+)/metadata/(users/(invited|joined)/([^/]+)|topic|group_icon)");

    /** One version of a resource; data null is a tombstone, total >= 0 an unfinished upload. */
    static final class Res {
        String path;
        long ver;
        long ts;
        String type;
        String owner;
        byte[] data;
        long total = -1;
    }

    private static final Object lock = new Object();
    private static final TreeMap<String, Res> store = new TreeMap<String, Res>();
    private static long version;
    private static final Map<String, Integer> streams = new HashMap<String, Integer>();
    private static final Map<String, Long> lastPoll = new HashMap<String, Long>();
    private static boolean started;

    private final Accounts accounts;

    public GlowService(Accounts accounts) {
        this.accounts = accounts;
        synchronized (lock) {
            if (!started) {
                started = true;
                write("/uc/config/content/limits/hard", "text/plain", "config", HARD_LIMIT.getBytes(StandardCharsets.UTF_8), -1);
                write("/uc/config/content/limits/soft", "text/plain", "config", SOFT_LIMIT.getBytes(StandardCharsets.UTF_8), -1);
                Thread sweeper = new Thread(new Runnable() {
                    public void run() {
                        sweepPresence();
                    }
                }, "glow-presence");
                sweeper.setDaemon(true);
                sweeper.start();
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String user = userOf(ex);
            if (user == null) {
                reply(ex, 401, null, null);
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if ("PUT".equals(method)) {
                put(ex, user, path);
            } else if ("DELETE".equals(method)) {
                delete(ex, user, path);
            } else if ("HEAD".equals(method)) {
                head(ex, path);
            } else if ("GET".equals(method)) {
                get(ex, user, path, q);
            } else {
                reply(ex, 405, null, null);
            }
        } finally {
            ex.close();
        }
    }

    private String userOf(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("access_token=")) {
                Accounts.Account a = accounts.byToken(p.substring("access_token=".length()));
                return a == null ? null : a.sdkUsername;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                q.put(k, v);
            }
        }
        return q;
    }

    // ---- writes ----

    private void put(HttpExchange ex, String user, String path) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            type = "text/plain";
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String length = ex.getRequestHeaders().getFirst("Content-Length");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean cut = false;
        try {
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
        } catch (IOException e) {
            cut = true;
        }
        long offset = 0;
        long total = -1;
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.find()) {
            offset = Long.parseLong(m.group(1));
            total = Long.parseLong(m.group(3));
        } else if (cut && length != null) {
            total = Long.parseLong(length);
        }
        Res res;
        synchronized (lock) {
            byte[] data = body.toByteArray();
            if (offset > 0) {
                Res old = store.get(path);
                if (old == null || old.data == null || old.data.length < offset) {
                    reply(ex, 416, null, null);
                    return;
                }
                byte[] joined = Arrays.copyOf(old.data, (int) offset + data.length);
                System.arraycopy(data, 0, joined, (int) offset, data.length);
                data = joined;
            }
            if (total >= 0 && data.length >= total) {
                total = -1;
            }
            if (cut && total < 0) {
                return;
            }
            boolean known = live(path);
            res = write(path, type, user, data, total);
            roomEvent(path, user, data, known);
        }
        if (path.startsWith("/uc/bots/presence/users/") && path.endsWith("/settings")) {
            updatePresence(user);
        }
        reply(ex, 200, "application/json", ("{\"id\":" + quote(path) + ",\"ver\":\"" + res.ver + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void delete(HttpExchange ex, String user, String path) throws IOException {
        synchronized (lock) {
            Res old = store.get(path);
            if (old == null || old.data == null) {
                reply(ex, 404, null, null);
                return;
            }
            write(path, old.type, user, null, -1);
            roomEvent(path, user, null, true);
        }
        reply(ex, 200, null, null);
    }

    /** Stores a new version; the caller holds the lock. */
    private static Res write(String path, String type, String owner, byte[] data, long total) {
        Res res = new Res();
        res.path = path;
        res.ver = ++version;
        res.ts = System.currentTimeMillis();
        res.type = type;
        res.owner = owner;
        res.data = data;
        res.total = total;
        store.put(path, res);
        lock.notifyAll();
        return res;
    }

    /**
     * Posts a change of a group room's members, topic or picture into the room as a message from
     * the member who made it: invited or joined when a member's entry is added, left or kicked
     * once a member's last entry is deleted. data is what was written, null for a delete; known
     * tells whether the path held a value before. The caller holds the lock.
     */
    private void roomEvent(String path, String user, byte[] data, boolean known) {
        Matcher m = ROOM_METADATA.matcher(path);
        if (!m.matches()) {
            return;
        }
        String room = m.group(1);
        String target = m.group(4);
        if (target == null ? data == null : data != null && known) {
            // a topic or picture deleted, or a member's entry written again
            return;
        }
        String sender = quote(address(user));
        StringBuilder body = new StringBuilder("{\"senderUcid\":" + quote(user) + ",\"senderAddress\":" + sender);
        if (target != null) {
            String membership = m.group(3);
            if (data == null) {
                String users = "/uc/rooms/v2/" + room + "/metadata/users/";
                if (live(users + "invited/" + target) || live(users + "joined/" + target)) {
                    return;
                }
                membership = user.equals(target) ? "left" : "kicked";
            }
            body.append(",\"membership\":" + quote(membership) + ",\"targetUcid\":" + quote(target)
                    + ",\"targetAddress\":" + quote(address(target)));
        } else if ("topic".equals(m.group(2))) {
            body.append(",\"topic\":" + quote(new String(data, StandardCharsets.UTF_8)));
        } else {
            body.append(",\"group_icon\":" + new String(data, StandardCharsets.UTF_8));
        }
        String message = "{\"body\":" + body + "},\"senderAddress\":" + sender + ",\"bodymimetype\":\"application/json\",\"bodytype\":"
                + (target == null ? "\"metadatachange\"" : "\"membership\"") + "}";
        write("/uc/rooms/v2/" + room + "/messages/" + user + "/" + Accounts.randomHex(16) + "/body", "application/json", user,
                message.getBytes(StandardCharsets.UTF_8), -1);
    }

    private static boolean live(String path) {
        Res res = store.get(path);
        return res != null && res.data != null;
    }

    /** A user's address as messages carry it: "uc+msisdn:" and the number's digits. */
    private String address(String user) {
        Accounts.Account a = accounts.bySdkUsername(user);
        return a == null ? null : "uc+msisdn:" + a.msisdn;
    }

    // ---- reads ----

    private void head(HttpExchange ex, String path) throws IOException {
        Res res;
        synchronized (lock) {
            res = store.get(path);
        }
        if (res == null || res.data == null) {
            reply(ex, 404, null, null);
            return;
        }
        exactHeader(ex, "ETag", "\"" + res.ver + "\"");
        if (res.total >= 0) {
            exactHeader(ex, "Content-Range", "bytes 0-" + (res.data.length - 1) + "/" + res.total);
        } else {
            exactHeader(ex, "Content-Length", String.valueOf(res.data.length));
        }
        ex.sendResponseHeaders(200, -1);
    }

    /**
     * The client looks these headers up case-sensitively, while Headers.set stores "Etag" or
     * "Content-range"; so the name goes into the header map as given.
     */
    @SuppressWarnings("unchecked")
    private static void exactHeader(HttpExchange ex, String name, String value) {
        try {
            Field field = Headers.class.getDeclaredField("map");
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(ex.getResponseHeaders(), unsafe.objectFieldOffset(field));
            map.put(name, Collections.singletonList(value));
        } catch (ReflectiveOperationException e) {
            ex.getResponseHeaders().set(name, value);
        }
    }

    private void get(HttpExchange ex, String user, String path, Map<String, String> q) throws IOException {
        String feed = q.get("feed");
        boolean follow = q.containsKey("follow");
        if ("continuous".equals(feed)) {
            stream(ex, user, path, follow, version(q.get("baseVer")));
            return;
        }
        if ("longpoll".equals(feed)) {
            longpoll(ex, user, path, follow, version(q.get("baseVer")));
            return;
        }
        if (q.containsKey("raw")) {
            Res res;
            synchronized (lock) {
                res = store.get(path);
            }
            if (res == null || res.data == null || res.total >= 0) {
                reply(ex, 404, null, null);
            } else {
                reply(ex, 200, res.type, res.data);
            }
            return;
        }
        List<Res> items;
        synchronized (lock) {
            if (!path.endsWith("/")) {
                Res res = store.get(path);
                if (res == null || res.data == null || res.total >= 0) {
                    reply(ex, 404, null, null);
                    return;
                }
                items = new ArrayList<Res>();
                items.add(res);
            } else {
                items = select(collect(path, follow), q);
            }
        }
        reply(ex, 200, "application/json", render(items, "array".equals(q.get("format"))));
    }

    /** Everything under the folder, and under the targets of the links found there when following. */
    private static List<Res> collect(String folder, boolean follow) {
        Map<String, Res> out = new LinkedHashMap<String, Res>();
        addUnder(folder, follow, out, new HashSet<String>());
        return new ArrayList<Res>(out.values());
    }

    private static void addUnder(String prefix, boolean followLinks, Map<String, Res> out, Set<String> seen) {
        if (!seen.add(prefix)) {
            return;
        }
        List<Res> found = new ArrayList<Res>();
        for (Res res : store.tailMap(prefix, true).values()) {
            if (!res.path.startsWith(prefix)) {
                break;
            }
            if (res.total < 0) {
                found.add(res);
            }
        }
        for (Res res : found) {
            out.put(res.path, res);
            String target = followLinks ? linkTarget(res) : null;
            if (target != null) {
                boolean deeper = target.endsWith("?follow");
                addUnder(deeper ? target.substring(0, target.length() - "?follow".length()) : target, deeper, out, seen);
            }
        }
    }

    /** A link is a text resource under a user's subs/ or initialsync/ folder whose body is a path. */
    private static String linkTarget(Res res) {
        if (res.data == null || !res.path.startsWith("/uc/users/")
                || !(res.path.contains("/subs/") || res.path.contains("/initialsync/"))) {
            return null;
        }
        String body = new String(res.data, StandardCharsets.UTF_8).trim();
        return body.startsWith("/") ? body : null;
    }

    /** Applies baseVer, from/to/dir and limit; ascending by version unless dir=b. */
    private static List<Res> select(List<Res> items, Map<String, String> q) {
        long base = version(q.get("baseVer"));
        boolean back = "b".equals(q.get("dir"));
        long from = bound(q.get("from"), back ? Long.MAX_VALUE : Long.MIN_VALUE);
        long to = bound(q.get("to"), back ? Long.MIN_VALUE : Long.MAX_VALUE);
        List<Res> out = new ArrayList<Res>();
        for (Res res : items) {
            boolean inRange = back ? (res.ver < from && res.ver >= to) : (res.ver > from && res.ver <= to);
            if (res.ver > base && inRange) {
                out.add(res);
            }
        }
        sort(out, back);
        String limit = q.get("limit");
        if (limit != null && out.size() > Integer.parseInt(limit)) {
            out = new ArrayList<Res>(out.subList(0, Integer.parseInt(limit)));
        }
        return out;
    }

    private static void sort(List<Res> list, final boolean descending) {
        list.sort((a, b) -> descending ? Long.compare(b.ver, a.ver) : Long.compare(a.ver, b.ver));
    }

    private static long bound(String value, long none) {
        if (value == null) {
            return none;
        }
        if ("NOW".equals(value)) {
            return Long.MAX_VALUE;
        }
        if ("START".equals(value)) {
            return Long.MIN_VALUE;
        }
        return version(value.startsWith("ver:") ? value.substring(4) : value);
    }

    private static long version(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Followed changes above a version, ascending; the caller holds the lock. */
    private static List<Res> changes(String folder, boolean follow, long after) {
        List<Res> out = new ArrayList<Res>();
        for (Res res : collect(folder, follow)) {
            if (res.ver > after) {
                out.add(res);
            }
        }
        sort(out, false);
        return out;
    }

    // ---- feeds ----

    private void stream(HttpExchange ex, String user, String folder, boolean follow, long after) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        connected(user, 1);
        try {
            os.write("{\"type\":\"ready\"}\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            os.flush();
            while (true) {
                List<Res> items;
                long now;
                synchronized (lock) {
                    items = changes(folder, follow, after);
                    if (items.isEmpty()) {
                        lock.wait(KEEP_ALIVE_MS);
                        items = changes(folder, follow, after);
                    }
                    now = System.currentTimeMillis();
                }
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                for (Res res : items) {
                    chunk.write(object(res, now).getBytes(StandardCharsets.UTF_8));
                    chunk.write("\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    after = Math.max(after, res.ver);
                }
                if (items.isEmpty()) {
                    chunk.write("\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                }
                os.write(chunk.toByteArray());
                os.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            connected(user, -1);
        }
    }

    private void longpoll(HttpExchange ex, String user, String folder, boolean follow, long after) throws IOException {
        synchronized (lock) {
            lastPoll.put(user, System.currentTimeMillis());
        }
        updatePresence(user);
        List<Res> items;
        synchronized (lock) {
            long end = System.currentTimeMillis() + LONGPOLL_HOLD_MS;
            items = changes(folder, follow, after);
            while (items.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
                items = changes(folder, follow, after);
            }
            lastPoll.put(user, System.currentTimeMillis());
        }
        reply(ex, 200, "application/json", render(items, true));
    }

    // ---- presence bot ----

    private static void connected(String user, int delta) {
        synchronized (lock) {
            Integer n = streams.get(user);
            streams.put(user, (n == null ? 0 : n) + delta);
        }
        updatePresence(user);
    }

    /** Writes ONLINE or OFFLINE at the user's output state when it changes. */
    private static void updatePresence(String user) {
        synchronized (lock) {
            Integer n = streams.get(user);
            Long poll = lastPoll.get(user);
            boolean online = (n != null && n > 0)
                    || (poll != null && System.currentTimeMillis() - poll < LONGPOLL_ONLINE_MS);
            Res settings = store.get("/uc/bots/presence/users/" + user + "/settings");
            if (settings != null && settings.data != null
                    && ENABLED_FALSE.matcher(new String(settings.data, StandardCharsets.UTF_8)).find()) {
                online = false;
            }
            String path = "/uc/bots/presence/output/" + user + "/state";
            String state = online ? "ONLINE" : "OFFLINE";
            Res old = store.get(path);
            if (old == null || old.data == null || !state.equals(new String(old.data, StandardCharsets.UTF_8))) {
                write(path, "text/plain", user, state.getBytes(StandardCharsets.UTF_8), -1);
            }
        }
    }

    private static void sweepPresence() {
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            List<String> users;
            synchronized (lock) {
                users = new ArrayList<String>(lastPoll.keySet());
            }
            for (String user : users) {
                updatePresence(user);
            }
        }
    }

    // ---- output ----

    private static byte[] render(List<Res> items, boolean array) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(array ? "[" : "");
        for (int i = 0; i < items.size(); i++) {
            if (array && i > 0) {
                sb.append(',');
            }
            sb.append(object(items.get(i), now));
            if (!array) {
                sb.append("\r\n\r\n");
            }
        }
        if (array) {
            sb.append(']');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String object(Res res, long now) {
        String data;
        if (res.data == null) {
            data = "null";
        } else {
            String text = new String(res.data, StandardCharsets.UTF_8);
            boolean json = res.type != null && res.type.startsWith("application/json") && text.trim().length() > 0;
            data = json ? text.trim() : quote(text);
        }
        return "{\"id\":" + quote(res.path) + ",\"ver\":" + res.ver + ",\"ts\":" + res.ts
                + ",\"deltats\":" + (now - res.ts) + ",\"type\":" + quote(res.type)
                + ",\"owner\":" + quote(res.owner) + ",\"data\":" + data + "}";
    }

    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }
}
