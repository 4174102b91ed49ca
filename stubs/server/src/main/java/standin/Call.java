// Stand-in for the POS server and the order server (test support, not part of the app): one HTTP
// call as the stand-in sees it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: method, the server it was sent to ("pos" or "orders"), the path after that
 * server's prefix, the query parameters, the headers and the raw body. {@link #param(int)} gives
 * the groups the route pattern captured.
 */
final class Call {

    final String method;
    final String server;
    final String path;
    final Map<String, String> query;
    final Headers headers;
    final String body;
    String[] params = new String[0];

    Call(String method, String server, String path, String rawQuery, Headers headers, String body) {
        this.method = method;
        this.server = server;
        this.path = path;
        this.query = parseQuery(rawQuery);
        this.headers = headers;
        this.body = body;
    }

    String param(int index) {
        return params[index];
    }

    long paramLong(int index) {
        return Long.parseLong(params[index]);
    }

    String query(String name) {
        return query.get(name);
    }

    long queryLong(String name, long defaultValue) {
        String value = query.get(name);
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return defaultValue;
        }
        return Long.parseLong(value);
    }

    boolean queryBoolean(String name) {
        return Boolean.parseBoolean(query.get(name));
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    /**
     * The body parsed as JSON; JsonNull when there is none (GET and DELETE carry no body).
     */
    JsonElement json() {
        if (body == null || body.trim().isEmpty()) {
            return JsonNull.INSTANCE;
        }
        return JsonParser.parseString(body);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(name), decode(value));
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    @Override
    public String toString() {
        return method + " /" + server + path + (query.isEmpty() ? "" : "?" + query);
    }
}
