// Stand-in for the POS server and the order server (test support, not part of the app): the data
// both servers hold, loaded from seed.json and changed by the calls the app makes.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.keyczar.Crypter;
import org.keyczar.KeyczarFileReader;
import org.keyczar.exceptions.KeyczarException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the two servers know. Seed lists hold JSON objects in the app's wire shape plus a few
 * server-only keys (see seed.json); records the app changes carry the server-only key
 * {@value #UPDATED} (a {@link #tick()} value) so that "changed since" queries can find them.
 * Callers synchronize on the store.
 */
final class Store {

    /** System property naming the seed file; default stubs/server/seed.json in the working dir. */
    static final String SEED_PROPERTY = "standin.seed";
    /** System property naming the Keyczar key set directory; default src/main/assets/keys. */
    static final String KEYS_PROPERTY = "standin.keys";
    /** Server-only key: when the record last changed. Never sent to the app. */
    static final String UPDATED = "_updated";
    /** Server-only key: a stored card whose firstSix and lastFour are sent as held, not encrypted. */
    static final String AS_SENT = "_asSent";

    private final Path seedFile;

    JsonObject app;
    List<JsonObject> companies;
    List<JsonObject> locationGroups;
    List<JsonObject> locations;
    List<JsonObject> users;
    List<JsonObject> menus;
    List<JsonObject> menuLocationOptions;
    List<JsonObject> creditCards;
    List<JsonObject> wristbands;

    /** Orders received (order server): {orderId, order, paymentId, paymentResult, resultMessage, voided, receivedAt}. */
    final List<JsonObject> orders = new ArrayList<>();
    /** Void requests received: {orderId, batch, reason, paymentResult, resultMessage, receivedAt}. */
    final List<JsonObject> voids = new ArrayList<>();
    /** Receipt e-mails asked for: {orderId, email, orderKnown, receivedAt}. */
    final List<JsonObject> emails = new ArrayList<>();
    /** Cloud tabs, in the shape of FullCloudTabContent plus the tab's menu, location, group, totals and lock. */
    final List<JsonObject> cloudTabs = new ArrayList<>();
    /** S3 objects (the app update), by "bucket/key". */
    final Map<String, byte[]> s3Objects = new HashMap<>();

    long nextUserId;
    long nextTabletId;
    long nextTabId;
    long nextTabItemId;
    long nextTabPaymentId;
    long nextServerOrderId;
    long nextPaymentId;

    private long lastTick;
    private Crypter crypter;

    Store(Path seedFile) {
        this.seedFile = seedFile;
        reset();
    }

    /**
     * Drops everything received and reloads the seed.
     */
    void reset() {
        JsonObject seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        app = seed.has("app") ? seed.getAsJsonObject("app") : new JsonObject();
        companies = Json.objects(seed, "companies");
        locationGroups = Json.objects(seed, "locationGroups");
        locations = Json.objects(seed, "locations");
        users = Json.objects(seed, "users");
        menus = Json.objects(seed, "menus");
        menuLocationOptions = Json.objects(seed, "menuLocationOptions");
        creditCards = Json.objects(seed, "creditCards");
        wristbands = Json.objects(seed, "wristbands");
        orders.clear();
        voids.clear();
        emails.clear();
        cloudTabs.clear();
        s3Objects.clear();

        long seedTime = tick();
        for (List<JsonObject> list : List.of(users, creditCards, wristbands)) {
            for (JsonObject record : list) {
                record.addProperty(UPDATED, seedTime);
            }
        }
        nextUserId = maxId(users) + 1;
        long maxTablet = 0;
        for (JsonObject company : companies) {
            maxTablet = Math.max(maxTablet, maxId(Json.objects(company, "tablets")));
        }
        nextTabletId = maxTablet + 1;
        nextTabId = 1;
        nextTabItemId = 1;
        nextTabPaymentId = 1;
        nextServerOrderId = 1;
        nextPaymentId = 1;
    }

    /**
     * A strictly increasing clock near System.currentTimeMillis(): every change and every
     * "last update" handed out gets its own value, so a record changed after a list was sent is
     * always newer than that list's lastUpdate.
     */
    long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    void touch(JsonObject record) {
        record.addProperty(UPDATED, tick());
    }

    static long updated(JsonObject record) {
        return Json.lng(record, UPDATED, 0);
    }

    String encrypt(String plain) {
        try {
            return crypter().encrypt(plain);
        } catch (KeyczarException e) {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * The plain text, or null when the text is not cipher text of this key set.
     */
    String decryptOrNull(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            return crypter().decrypt(cipherText);
        } catch (KeyczarException e) {
            return null;
        }
    }

    private Crypter crypter() throws KeyczarException {
        if (crypter == null) {
            String dir = System.getProperty(KEYS_PROPERTY,
                    Paths.get("src", "main", "assets", "keys").toAbsolutePath().toString());
            crypter = new Crypter(new KeyczarFileReader(dir));
        }
        return crypter;
    }

    private String readSeed() {
        try {
            if (seedFile != null) {
                return new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
            }
            String property = System.getProperty(SEED_PROPERTY);
            Path path = property != null ? Paths.get(property) : Paths.get("stubs", "server", "seed.json");
            if (Files.exists(path)) {
                return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            }
            try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                if (in == null) {
                    throw new IllegalStateException("No seed file at " + path.toAbsolutePath());
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the seed", e);
        }
    }

    private static long maxId(List<JsonObject> objects) {
        long max = 0;
        for (JsonObject object : objects) {
            max = Math.max(max, Json.lng(object, "id", 0));
        }
        return max;
    }

    // Look-ups shared by the handlers.

    JsonObject company(long id) {
        return Json.byId(companies, id);
    }

    JsonObject locationGroup(long id) {
        return Json.byId(locationGroups, id);
    }

    JsonObject wristband(long cashlessTagId, String uid) {
        for (JsonObject tag : wristbands) {
            if ((cashlessTagId > 0 && Json.lng(tag, "id", 0) == cashlessTagId)
                    || (cashlessTagId <= 0 && uid != null && uid.equalsIgnoreCase(Json.str(tag, "uid")))) {
                return tag;
            }
        }
        return null;
    }

    JsonObject order(String orderId) {
        for (JsonObject order : orders) {
            if (orderId != null && orderId.equals(Json.str(order, "orderId"))) {
                return order;
            }
        }
        return null;
    }

    JsonObject cloudTab(long id) {
        return Json.byId(cloudTabs, id);
    }

    static boolean contains(JsonElement array, long value) {
        if (array == null || !array.isJsonArray()) {
            return false;
        }
        for (JsonElement element : array.getAsJsonArray()) {
            if (element.getAsLong() == value) {
                return true;
            }
        }
        return false;
    }
}
