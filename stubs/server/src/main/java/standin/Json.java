// Stand-in for the POS server and the order server (test support, not part of the app): small
// helpers for reading and writing Gson JSON trees.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Null-tolerant getters over JsonObject: a missing key or a JSON null gives the default.
 */
final class Json {

    private Json() {
    }

    static boolean has(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull();
    }

    static String str(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsString() : null;
    }

    static long lng(JsonObject object, String key, long defaultValue) {
        if (!has(object, key)) {
            return defaultValue;
        }
        String text = object.get(key).getAsString();
        return text.isEmpty() ? defaultValue : new BigDecimal(text).longValue();
    }

    static boolean bool(JsonObject object, String key) {
        return has(object, key) && object.get(key).getAsBoolean();
    }

    static BigDecimal dec(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsBigDecimal() : BigDecimal.ZERO;
    }

    static JsonObject obj(JsonObject object, String key) {
        return has(object, key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    /**
     * The objects of an array member; an empty list when it is missing.
     */
    static List<JsonObject> objects(JsonObject object, String key) {
        List<JsonObject> result = new ArrayList<>();
        if (has(object, key) && object.get(key).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                if (element.isJsonObject()) {
                    result.add(element.getAsJsonObject());
                }
            }
        }
        return result;
    }

    static List<Long> longs(JsonObject object, String key) {
        List<Long> result = new ArrayList<>();
        if (has(object, key) && object.get(key).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                result.add(element.getAsLong());
            }
        }
        return result;
    }

    static JsonArray array(List<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        for (JsonElement element : elements) {
            array.add(element);
        }
        return array;
    }

    static JsonArray longArray(List<Long> values) {
        JsonArray array = new JsonArray();
        for (Long value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * A deep copy without the given top-level keys.
     */
    static JsonObject without(JsonObject object, String... keys) {
        JsonObject copy = object.deepCopy();
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }

    static List<JsonObject> copies(List<JsonObject> objects) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject object : objects) {
            result.add(object.deepCopy());
        }
        return result;
    }

    static JsonObject byId(List<JsonObject> objects, long id) {
        for (JsonObject object : objects) {
            if (lng(object, "id", 0) == id) {
                return object;
            }
        }
        return null;
    }
}
