// Stand-in for the POS server (test support, not part of the app): company login, users, menus,
// locations, stored cards, wristbands and the app version check.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * POS server calls. Passwords, card digits and PINs are kept in plain text
 * in the seed, because Keyczar cipher text can't be written by hand; they are encrypted with the
 * app's key set each time they are sent, which is how the app stores them.
 */
final class PosApi extends Api {

    PosApi(Store store) {
        super(store);
    }

    @Override
    void register(Routes routes) {
        routes.add("pos", "GET", "/api/v2/companies", this::login);
        routes.add("pos", "GET", "/api/v2/companies/(\\d+)", this::company);
        routes.add("pos", "GET", "/api/v2/companies/(\\d+)/users", this::users);
        routes.add("pos", "POST", "/api/v2/companies/(\\d+)/users", this::createUser);
        routes.add("pos", "GET", "/api/v5/companies/(\\d+)/menus", this::menus);
        routes.add("pos", "GET", "/api/v5/companies/(\\d+)/menus/(\\d+)", this::syncMenu);
        routes.add("pos", "GET", "/api/v2/companies/(\\d+)/locations", this::locations);
        routes.add("pos", "GET", "/api/v1/checkStatus", this::checkStatus);
        routes.add("pos", "GET", "/api/v2/locationGroups/(\\d+)/creditCard", this::creditCards);
        routes.add("pos", "GET", "/api/v3/locationGroups/(\\d+)/wristband", this::wristbands);
    }

    /**
     * Company login: the X-Auth-* headers hold Keyczar cipher text of user name, password and
     * the tablet's MAC address. A MAC seen for the first time is registered as a new tablet of
     * the company.
     */
    private Reply login(Call call) {
        String username = store.decryptOrNull(call.header("X-Auth-Username"));
        String password = store.decryptOrNull(call.header("X-Auth-Password"));
        String mac = store.decryptOrNull(call.header("X-Auth-Tablet"));
        JsonObject company = null;
        for (JsonObject candidate : store.companies) {
            if (username != null && username.equals(Json.str(candidate, "username"))
                    && password != null && password.equals(Json.str(candidate, "password"))) {
                company = candidate;
            }
        }
        if (company == null || mac == null) {
            return new Reply(401, envelope(ERROR, "Bad credentials", null));
        }
        JsonObject tablet = null;
        for (JsonObject candidate : Json.objects(company, "tablets")) {
            if (mac.equalsIgnoreCase(Json.str(candidate, "mac"))) {
                tablet = candidate;
            }
        }
        if (tablet == null) {
            tablet = new JsonObject();
            tablet.addProperty("id", store.nextTabletId++);
            tablet.addProperty("mac", mac);
            if (!company.has("tablets")) {
                company.add("tablets", new JsonArray());
            }
            company.getAsJsonArray("tablets").add(tablet);
        }
        return ok(companyContent(company, Json.lng(tablet, "id", 0)));
    }

    /**
     * Company refresh: no credentials come with this call, so the content carries no tablet id.
     */
    private Reply company(Call call) {
        JsonObject company = store.company(call.paramLong(0));
        if (company == null) {
            return refuse(NOT_FOUND, "Company " + call.param(0) + " not found");
        }
        return ok(companyContent(company, 0));
    }

    /**
     * Company: {id, name, tabletId, locationGroups:[LocationGroup]}.
     */
    private JsonObject companyContent(JsonObject company, long tabletId) {
        JsonObject content = new JsonObject();
        content.addProperty("id", Json.lng(company, "id", 0));
        content.addProperty("name", Json.str(company, "name"));
        if (tabletId > 0) {
            content.addProperty("tabletId", tabletId);
        }
        List<JsonObject> groups = new ArrayList<>();
        for (long groupId : Json.longs(company, "locationGroupIds")) {
            JsonObject group = store.locationGroup(groupId);
            if (group != null) {
                groups.add(group.deepCopy());
            }
        }
        content.add("locationGroups", Json.array(groups));
        return content;
    }

    /**
     * Users of the company in the group; with lastUpdate only those changed after it, plus
     * the ids of users deleted after it.
     */
    private Reply users(Call call) {
        long companyId = call.paramLong(0);
        if (store.company(companyId) == null) {
            return refuse(NOT_FOUND, "Company " + companyId + " not found");
        }
        long groupId = call.queryLong("locationGroupId", 0);
        long since = since(call, "lastUpdate");
        List<JsonObject> users = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        for (JsonObject user : store.users) {
            if (Json.lng(user, "companyId", 0) != companyId || !inGroup(user, groupId)
                    || Store.updated(user) <= since) {
                continue;
            }
            if (Json.bool(user, "deleted")) {
                deleted.add(Json.lng(user, "id", 0));
            } else {
                users.add(userWire(user));
            }
        }
        JsonObject content = new JsonObject();
        content.add("users", Json.array(users));
        content.add("deletedUsers", Json.longArray(deleted));
        content.addProperty("lastUpdate", String.valueOf(store.tick()));
        return ok(content);
    }

    /**
     * User creation: body {"username"}. The new user gets the company's password (the app only
     * offers user creation to someone who typed it) and all of the company's location groups.
     */
    private Reply createUser(Call call) {
        long companyId = call.paramLong(0);
        JsonObject company = store.company(companyId);
        if (company == null) {
            return refuse(NOT_FOUND, "Company " + companyId + " not found");
        }
        JsonObject body = call.json().isJsonObject() ? call.json().getAsJsonObject() : new JsonObject();
        String username = Json.str(body, "username");
        if (username == null || username.trim().isEmpty()) {
            return refuse(ERROR, "A user name is required");
        }
        for (JsonObject user : store.users) {
            if (Json.lng(user, "companyId", 0) == companyId && !Json.bool(user, "deleted")
                    && username.equalsIgnoreCase(Json.str(user, "username"))) {
                return refuse(ERROR, "User " + username + " already exists");
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", store.nextUserId++);
        user.addProperty("companyId", companyId);
        user.addProperty("username", username);
        user.addProperty("password", Json.str(company, "password"));
        user.add("locationGroupIds", company.has("locationGroupIds")
                ? company.get("locationGroupIds").deepCopy() : new JsonArray());
        store.touch(user);
        store.users.add(user);
        return ok(userWire(user));
    }

    /**
     * User as sent: {id, username, password (Keyczar cipher text), locations:[Location]}. The
     * locations are those of the company in the user's groups: the app stores them as the user's
     * location links, which its location and menu lists filter by.
     */
    private JsonObject userWire(JsonObject user) {
        JsonObject wire = new JsonObject();
        wire.addProperty("id", Json.lng(user, "id", 0));
        wire.addProperty("username", Json.str(user, "username"));
        wire.addProperty("password", store.encrypt(Json.str(user, "password")));
        List<JsonObject> locations = new ArrayList<>();
        for (JsonObject location : store.locations) {
            if (Json.lng(location, "companyId", 0) == Json.lng(user, "companyId", 0)
                    && inGroup(user, Json.lng(location, "locationGroupId", 0))) {
                locations.add(location.deepCopy());
            }
        }
        wire.add("locations", Json.array(locations));
        return wire;
    }

    /**
     * A user without locationGroupIds works in every group.
     */
    private static boolean inGroup(JsonObject user, long groupId) {
        return groupId == 0 || !Json.has(user, "locationGroupIds")
                || user.getAsJsonArray("locationGroupIds").size() == 0
                || Store.contains(user.get("locationGroupIds"), groupId);
    }

    /**
     * The group's menus; archived ones only by id, in archivedMenus.
     */
    private Reply menus(Call call) {
        long groupId = call.queryLong("locationGroupId", 0);
        if (!companyHasGroup(call.paramLong(0), groupId)) {
            return refuse(NOT_FOUND, "Location group " + groupId + " not found");
        }
        List<JsonObject> menus = new ArrayList<>();
        List<Long> archived = new ArrayList<>();
        List<JsonObject> options = new ArrayList<>();
        for (JsonObject menu : store.menus) {
            if (Json.lng(menu, "locationGroupId", 0) != groupId) {
                continue;
            }
            long menuId = Json.lng(menu, "id", 0);
            if (Json.bool(menu, "archived")) {
                archived.add(menuId);
            } else {
                menus.add(menuWire(menu));
                options.addAll(optionsOf(menuId));
            }
        }
        JsonObject content = new JsonObject();
        content.add("menus", Json.array(menus));
        content.add("menuLocationOptions", Json.array(options));
        content.add("archivedMenus", Json.longArray(archived));
        return ok(content);
    }

    /**
     * Menu sync: one menu with its group and tender options, and whether the tablet's user and
     * location are still valid for the group.
     */
    private Reply syncMenu(Call call) {
        long companyId = call.paramLong(0);
        long menuId = call.paramLong(1);
        long groupId = call.queryLong("locationGroupId", 0);
        long locationId = call.queryLong("locationId", 0);
        long userId = call.queryLong("userId", 0);
        JsonObject menu = Json.byId(store.menus, menuId);
        if (!companyHasGroup(companyId, groupId) || menu == null
                || Json.lng(menu, "locationGroupId", 0) != groupId) {
            return refuse(NOT_FOUND, "Menu " + menuId + " not found");
        }
        JsonObject user = Json.byId(store.users, userId);
        boolean validUser = user != null && Json.lng(user, "companyId", 0) == companyId
                && !Json.bool(user, "deleted") && inGroup(user, groupId);
        JsonObject location = Json.byId(store.locations, locationId);
        boolean validLocation = location != null && Json.lng(location, "locationGroupId", 0) == groupId;
        JsonObject content = new JsonObject();
        content.add("locationGroup", store.locationGroup(groupId).deepCopy());
        content.addProperty("validUser", validUser);
        content.addProperty("validLocation", validLocation);
        content.add("menuLocationOptions", Json.array(optionsOf(menuId)));
        content.add("menu", menuWire(menu));
        return ok(content);
    }

    private JsonObject menuWire(JsonObject menu) {
        return Json.without(menu, "locationGroupId");
    }

    private List<JsonObject> optionsOf(long menuId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject options : store.menuLocationOptions) {
            if (Json.lng(options, "menuId", 0) == menuId) {
                result.add(options.deepCopy());
            }
        }
        return result;
    }

    /**
     * The group's locations.
     */
    private Reply locations(Call call) {
        long companyId = call.paramLong(0);
        long groupId = call.queryLong("locationGroupId", 0);
        if (!companyHasGroup(companyId, groupId)) {
            return refuse(NOT_FOUND, "Location group " + groupId + " not found");
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject location : store.locations) {
            if (Json.lng(location, "locationGroupId", 0) == groupId) {
                result.add(location.deepCopy());
            }
        }
        return ok(Json.array(result));
    }

    private boolean companyHasGroup(long companyId, long groupId) {
        JsonObject company = store.company(companyId);
        return company != null && store.locationGroup(groupId) != null
                && Store.contains(company.get("locationGroupIds"), groupId);
    }

    /**
     * App version check: the envelope carries apkVersion/apkFileName from the seed's "app" section.
     */
    private Reply checkStatus(Call call) {
        return ok("Latest version is " + Json.lng(store.app, "apkVersion", 91), null);
    }

    /**
     * Stored cards of the group, pages of "offset" cards; firstSix and lastFour as Keyczar
     * cipher text.
     */
    private Reply creditCards(Call call) {
        List<JsonObject> page = page(store.creditCards, call);
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject card : page) {
            JsonObject wire = Json.without(card, Store.UPDATED, Store.AS_SENT);
            if (!card.has(Store.AS_SENT)) {
                wire.addProperty("firstSix", store.encrypt(Json.str(card, "firstSix")));
                wire.addProperty("lastFour", store.encrypt(Json.str(card, "lastFour")));
            }
            cards.add(wire);
        }
        JsonObject content = new JsonObject();
        content.add("creditCards", Json.array(cards));
        content.addProperty("lastUpdate", String.valueOf(store.tick()));
        return ok(content);
    }

    /**
     * Wristbands (models.cashless.CashlessTag) of the group, pages of "offset" tags; the PIN
     * as Keyczar cipher text.
     */
    private Reply wristbands(Call call) {
        List<JsonObject> page = page(store.wristbands, call);
        List<JsonObject> tags = new ArrayList<>();
        for (JsonObject tag : page) {
            JsonObject wire = Json.without(tag, Store.UPDATED);
            String pin = Json.str(tag, "pin");
            if (pin != null && !pin.isEmpty()) {
                wire.addProperty("pin", store.encrypt(pin));
            }
            tags.add(wire);
        }
        JsonObject content = new JsonObject();
        content.add("cashlessTagList", Json.array(tags));
        content.addProperty("lastUpdate", String.valueOf(store.tick()));
        return ok(content);
    }

    /**
     * Records of the group in the path that changed after lastUpdate, by id, cut into pages:
     * page n (from 0) holds records n*offset to (n+1)*offset-1.
     */
    private List<JsonObject> page(List<JsonObject> records, Call call) {
        long groupId = call.paramLong(0);
        long since = since(call, "lastUpdate");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject record : records) {
            if (Json.lng(record, "locationGroupId", 0) == groupId && Store.updated(record) > since) {
                matching.add(record);
            }
        }
        matching.sort(Comparator.comparingLong(record -> Json.lng(record, "id", 0)));
        long pageNumber = call.queryLong("page", 0);
        long size = call.queryLong("offset", matching.size());
        long from = Math.min(pageNumber * size, matching.size());
        long to = Math.min(from + size, matching.size());
        return matching.subList((int) from, (int) to);
    }

    /**
     * A lastUpdate value this server handed out, or 0 (everything) when absent or not one of
     * ours.
     */
    static long since(Call call, String name) {
        try {
            return call.queryLong(name, 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
