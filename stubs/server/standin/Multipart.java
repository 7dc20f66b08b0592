// Stand-in server's reader of multipart/form-data request bodies (bug reports, call statistics).
package standin;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Req;

public class Multipart {
    private final Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();

    public Multipart(Req r) throws UnsupportedEncodingException {
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        // HTTP treats parameter names as case-insensitive, but this search is not, so "Boundary="
        // is not found and the body yields no parts.
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        byte[] body = r.body;
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, "ISO-8859-1");
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int dataStart = headerEnd + 4;
                byte[] data = new byte[Math.max(0, next - 2 - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                // A later part with the same name replaces an earlier one here, while
                // multipart/form-data allows repeated names.
                parts.put(name, data);
            }
            pos = next;
        }
    }

    public String text(String name) throws UnsupportedEncodingException {
        byte[] data = parts.get(name);
        return data == null ? null : new String(data, "UTF-8");
    }

    public int size(String name) {
        byte[] data = parts.get(name);
        return data == null ? 0 : data.length;
    }

    public Set<String> names() {
        return parts.keySet();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
