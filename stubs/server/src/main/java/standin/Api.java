// Stand-in for the POS server and the order server (test support, not part of the app): what the
// handler groups share, mainly the FCSResponse envelope.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Base of the handler groups. Answers use the app's envelope (webservices/responses/FCSResponse):
 * {"code","message","content","apkFileName","apkVersion","timestamp","minApkFileName",
 * "minApkVersion"}, with the version fields taken from the seed's "app" section and the server
 * time as timestamp.
 */
abstract class Api {

    /** FCSResponse.Code names. */
    static final String OK = "OK";
    static final String ERROR = "ERROR";
    static final String NOT_FOUND = "NOT_FOUND";

    /** Route handler; runs while the store is locked. */
    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** Where the handler groups put their routes. */
    interface Routes {
        /**
         * @param servers "pos", "orders" or "pos,orders"
         * @param pattern regular expression for the path after the server prefix; its groups
         *                become the call's params
         */
        void add(String servers, String method, String pattern, Handler handler);
    }

    final Store store;

    Api(Store store) {
        this.store = store;
    }

    abstract void register(Routes routes);

    Reply ok(JsonElement content) {
        return Reply.ok(envelope(OK, null, content));
    }

    Reply ok(String message, JsonElement content) {
        return Reply.ok(envelope(OK, message, content));
    }

    /**
     * A refusal the app reads from the envelope: HTTP 200 with a code other than OK.
     */
    Reply refuse(String code, String message) {
        return Reply.ok(envelope(code, message, null));
    }

    JsonObject envelope(String code, String message, JsonElement content) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        envelope.add("content", content);
        envelope.addProperty("apkFileName", Json.str(store.app, "apkFileName"));
        envelope.addProperty("apkVersion", Json.lng(store.app, "apkVersion", 91));
        envelope.addProperty("timestamp", System.currentTimeMillis());
        envelope.addProperty("minApkFileName", Json.str(store.app, "minApkFileName"));
        envelope.addProperty("minApkVersion", Json.lng(store.app, "minApkVersion", 0));
        return envelope;
    }

    /**
     * {paymentId, paymentResult, resultMessage, emvData}: ProcessPaymentResponseContent, also
     * the content of VoidOrderResponse.
     */
    static JsonObject paymentContent(long paymentId, String result, String message, String emvData) {
        JsonObject content = new JsonObject();
        content.addProperty("paymentId", paymentId);
        content.addProperty("paymentResult", result);
        content.addProperty("resultMessage", message);
        content.addProperty("emvData", emvData);
        return content;
    }
}
