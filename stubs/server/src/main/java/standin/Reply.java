// Stand-in for the POS server and the order server (test support, not part of the app): the
// answer to one call.
package standin;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP status, JSON body (null for none) or raw bytes, and extra response headers.
 */
final class Reply {

    final int status;
    final JsonElement body;
    byte[] bytes;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, JsonElement body) {
        this.status = status;
        this.body = body;
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** 200 with a binary body (an S3 object). */
    static Reply bytes(byte[] bytes) {
        Reply reply = new Reply(200, null);
        reply.bytes = bytes;
        return reply;
    }

    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
