// Stand-in for the POS server and the order server (test support, not part of the app): cloud
// tabs, which the app reaches on both servers.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cloud tab calls. A tab is stored in the shape of
 * FullCloudTabContent plus menuId, locationId, locationGroupId, userId, tabletId, subtotal,
 * taxesTotal, grandTotal and the server-only lockedBy (0 = not locked) and closeTimestamp.
 * Fetching a tab for change (readOnly=false) locks it for the asking tablet; until it is unlocked
 * another tablet can't fetch it for change, update it, delete it or unlock it ("currently locked").
 * A tab whose status is no longer REGULAR_PRICE or DISCOUNTED is closed and only shows up in the
 * list of changes.
 */
final class CloudTabApi extends Api {

    /** TabStatus codes. */
    private static final String REGULAR_PRICE = "0";
    private static final String DISCOUNTED = "1";
    private static final String PAID = "6";
    private static final String DELETED = "7";
    /** ProductStatus code of a line removed from the tab. */
    private static final String ITEM_DELETED = "7";
    /** StoredCloudTabPaymentStatus code CREATED. */
    private static final String PAYMENT_CREATED = "0";
    /** A stored card payment that a pay-out has used; no longer CREATED. */
    private static final String PAYMENT_USED = "1";

    /** Keys of FullCloudTabContent. */
    private static final String[] FULL_KEYS = {"id", "orderId", "orderTabletGeneratedId", "name",
            "openTimestamp", "tabStatus", "orderNote", "serviceFee", "serviceFeeRate", "serviceFeeTax",
            "serviceFeeTaxRate", "tip", "totalItemsCount", "icon", "items", "payments", "updatedAt"};
    /** Tab keys taken from CloudTabToCreate / CloudTabToUpdate when present. */
    private static final String[] TAB_KEYS = {"name", "orderNote", "tabStatus", "icon", "tip",
            "serviceFee", "serviceFeeRate", "serviceFeeTax", "serviceFeeTaxRate", "subtotal",
            "taxesTotal", "grandTotal", "totalItemsCount"};

    CloudTabApi(Store store) {
        super(store);
    }

    @Override
    void register(Routes routes) {
        String both = "pos,orders";
        routes.add(both, "POST", "/api/v1/tabs", this::create);
        routes.add(both, "PUT", "/api/v1/tabs/(\\d+)", this::update);
        routes.add(both, "DELETE", "/api/v1/tabs/(\\d+)", this::deleteOne);
        routes.add(both, "DELETE", "/api/v1/tabs", this::deleteMany);
        routes.add(both, "GET", "/api/v3/tabs/(\\d+)", this::fetchOne);
        routes.add(both, "GET", "/api/v2/tabs", this::fetchMany);
        routes.add(both, "PUT", "/api/v2/tabs/(\\d+)", this::unlockOne);
        routes.add(both, "PUT", "/api/v2/tabs", this::unlockMany);
        routes.add(both, "GET", "/api/v2/tabs/menus/(\\d+)/locationGroups/(\\d+)", this::list);
        routes.add(both, "POST", "/api/v1/tabs/(\\d+)/payments", this::payOut);
        routes.add(both, "DELETE", "/api/v1/tabs/(\\d+)/payments/(\\d+)", this::deletePayment);
    }

    /**
     * Create: body CloudTabToCreate. Answers {tabId, orderId}.
     */
    private Reply create(Call call) {
        JsonObject body = call.json().getAsJsonObject();
        JsonObject tab = new JsonObject();
        tab.addProperty("id", store.nextTabId++);
        tab.addProperty("orderId", store.nextServerOrderId++);
        tab.addProperty("orderTabletGeneratedId", Json.str(body, "tabletGeneratedId"));
        tab.addProperty("tabStatus", REGULAR_PRICE);
        tab.addProperty("icon", "0");
        tab.addProperty("tip", BigDecimal.ZERO);
        tab.addProperty("openTimestamp", System.currentTimeMillis());
        for (String key : new String[] {"openTimestamp", "menuId", "locationId", "locationGroupId",
                "userId", "tabletId"}) {
            if (Json.has(body, key)) {
                tab.add(key, body.get(key).deepCopy());
            }
        }
        copyTabFields(body, tab);
        tab.add("items", new JsonArray());
        addItems(tab, Json.objects(body, "items"));
        JsonArray payments = new JsonArray();
        for (JsonObject payment : Json.objects(body, "payments")) {
            payments.add(storedPayment(payment));
        }
        tab.add("payments", payments);
        tab.addProperty("lockedBy", 0);
        fillTotals(tab, body);
        touch(tab);
        store.cloudTabs.add(tab);

        JsonObject content = new JsonObject();
        content.addProperty("tabId", Json.lng(tab, "id", 0));
        content.addProperty("orderId", Json.lng(tab, "orderId", 0));
        return ok(content);
    }

    /**
     * Update: body CloudTabToUpdate; lines in itemsToUpdate replace the lines with their id (a
     * DELETED line is dropped), lines in itemsToCreate get new ids. unlock=true releases the lock.
     */
    private Reply update(Call call) {
        JsonObject tab = store.cloudTab(call.paramLong(0));
        JsonObject body = call.json().getAsJsonObject();
        Reply refusal = refusal(tab, call.paramLong(0), Json.lng(body, "tabletId", 0), true);
        if (refusal != null) {
            return refusal;
        }
        if (!Json.has(body, "tabStatus") && Json.has(body, "status")) {
            body.add("tabStatus", body.get("status"));
        }
        if (!Json.has(body, "tip") && Json.has(body, "tips")) {
            body.add("tip", body.get("tips"));
        }
        copyTabFields(body, tab);
        JsonArray items = tab.getAsJsonArray("items");
        for (JsonObject changed : Json.objects(body, "itemsToUpdate")) {
            for (int i = 0; i < items.size(); i++) {
                if (Json.lng(items.get(i).getAsJsonObject(), "id", 0) == Json.lng(changed, "id", -1)) {
                    if (ITEM_DELETED.equals(Json.str(changed, "status"))) {
                        items.remove(i);
                    } else {
                        items.set(i, changed.deepCopy());
                    }
                    break;
                }
            }
        }
        addItems(tab, Json.objects(body, "itemsToCreate"));
        fillTotals(tab, body);
        if (!isOpen(tab)) {
            close(tab);
        }
        if (call.queryBoolean("unlock")) {
            tab.addProperty("lockedBy", 0);
        }
        touch(tab);
        return ok("Tab " + call.param(0) + " updated", null);
    }

    /**
     * Delete one tab: marks it DELETED.
     */
    private Reply deleteOne(Call call) {
        return delete(List.of(call.paramLong(0)), call.queryLong("tabletId", 0));
    }

    /**
     * Delete the merge sources: ?tabIds=1,2,3.
     */
    private Reply deleteMany(Call call) {
        return delete(ids(call), call.queryLong("tabletId", 0));
    }

    private Reply delete(List<Long> ids, long tabletId) {
        for (long id : ids) {
            Reply refusal = refusal(store.cloudTab(id), id, tabletId, true);
            if (refusal != null) {
                return refusal;
            }
        }
        for (long id : ids) {
            JsonObject tab = store.cloudTab(id);
            tab.addProperty("tabStatus", DELETED);
            close(tab);
            touch(tab);
        }
        return ok("Deleted " + ids, null);
    }

    /**
     * Fetch one tab: readOnly=false locks it for the tablet; a read-only fetch is allowed whoever
     * holds the lock.
     */
    private Reply fetchOne(Call call) {
        long id = call.paramLong(0);
        JsonObject tab = store.cloudTab(id);
        boolean readOnly = call.queryBoolean("readOnly");
        long tabletId = call.queryLong("tabletId", 0);
        Reply refusal = refusal(tab, id, tabletId, !readOnly);
        if (refusal != null) {
            return refusal;
        }
        if (!readOnly) {
            lock(tab, tabletId);
        }
        return ok(full(tab));
    }

    /**
     * Fetch the tabs of a merge: ?tabIds=1,2,3; all of them are locked for the tablet, or none
     * when one can't be.
     */
    private Reply fetchMany(Call call) {
        long tabletId = call.queryLong("tabletId", 0);
        List<Long> ids = ids(call);
        for (long id : ids) {
            Reply refusal = refusal(store.cloudTab(id), id, tabletId, true);
            if (refusal != null) {
                return refusal;
            }
        }
        List<JsonObject> tabs = new ArrayList<>();
        for (long id : ids) {
            JsonObject tab = store.cloudTab(id);
            lock(tab, tabletId);
            tabs.add(full(tab));
        }
        return ok(Json.array(tabs));
    }

    /**
     * Unlock one tab.
     */
    private Reply unlockOne(Call call) {
        return unlock(List.of(call.paramLong(0)), call.queryLong("tabletId", 0));
    }

    /**
     * Unlock several tabs: ?tabIds=1,2,3.
     */
    private Reply unlockMany(Call call) {
        return unlock(ids(call), call.queryLong("tabletId", 0));
    }

    private Reply unlock(List<Long> ids, long tabletId) {
        for (long id : ids) {
            JsonObject tab = store.cloudTab(id);
            if (tab == null) {
                return refuse(NOT_FOUND, "Tab " + id + " not found");
            }
            if (lockedByOther(tab, tabletId)) {
                return refuse(ERROR, "Tab " + id + " is currently locked by another tablet");
            }
        }
        for (long id : ids) {
            JsonObject tab = store.cloudTab(id);
            if (Json.lng(tab, "lockedBy", 0) != 0) {
                tab.addProperty("lockedBy", 0);
                touch(tab);
            }
        }
        return ok("Unlocked " + ids, null);
    }

    /**
     * List: SummarizedCloudTabs of the menu and group changed after lastUpdated ("0" = all open
     * tabs), closed ones included so the tablet can drop them.
     */
    private Reply list(Call call) {
        long menuId = call.paramLong(0);
        long groupId = call.paramLong(1);
        long since = PosApi.since(call, "lastUpdated");
        List<JsonObject> summaries = new ArrayList<>();
        for (JsonObject tab : store.cloudTabs) {
            if (Json.lng(tab, "menuId", 0) == menuId && Json.lng(tab, "locationGroupId", 0) == groupId
                    && Json.lng(tab, "updatedAt", 0) > since && (since > 0 || isOpen(tab))) {
                summaries.add(summary(tab));
            }
        }
        JsonObject content = new JsonObject();
        content.add("tabList", Json.array(summaries));
        content.addProperty("lastUpdated", String.valueOf(store.tick()));
        return ok(content);
    }

    /**
     * Pay out (Constants.API_PATH_CLOUD_TAB_PAY_OUT): body one CloudTabPayment or a list. A
     * payment whose id names a stored card payment uses that card. The tab is then PAID and
     * unlocked. Answers ProcessPaymentResponseContent.
     */
    private Reply payOut(Call call) {
        long id = call.paramLong(0);
        JsonObject tab = store.cloudTab(id);
        Reply refusal = refusal(tab, id, -1, false);
        if (refusal != null) {
            return refusal;
        }
        JsonElement json = call.json();
        List<JsonObject> payments = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                payments.add(element.getAsJsonObject());
            }
        } else if (json.isJsonObject()) {
            payments.add(json.getAsJsonObject());
        }
        if (!tab.has("payouts")) {
            tab.add("payouts", new JsonArray());
        }
        for (JsonObject payment : payments) {
            for (JsonObject stored : Json.objects(tab, "payments")) {
                if (Json.lng(payment, "id", 0) > 0 && Json.lng(stored, "id", 0) == Json.lng(payment, "id", 0)) {
                    stored.addProperty("status", PAYMENT_USED);
                }
            }
            tab.getAsJsonArray("payouts").add(payment.deepCopy());
        }
        tab.addProperty("tabStatus", PAID);
        close(tab);
        touch(tab);
        return ok(paymentContent(store.nextPaymentId++, OrderApi.APPROVED, "Approved", null));
    }

    /**
     * Delete a stored payment (Constants.API_PATH_DELETE_CLOUD_TAB_PAYMENT).
     */
    private Reply deletePayment(Call call) {
        JsonObject tab = store.cloudTab(call.paramLong(0));
        if (tab != null) {
            JsonArray payments = tab.getAsJsonArray("payments");
            for (Iterator<JsonElement> it = payments.iterator(); it.hasNext(); ) {
                if (Json.lng(it.next().getAsJsonObject(), "id", 0) == call.paramLong(1)) {
                    it.remove();
                    touch(tab);
                    return ok("Payment " + call.param(1) + " deleted", null);
                }
            }
        }
        return refuse(NOT_FOUND, "Payment " + call.param(1) + " not found");
    }

    /**
     * Why the tab can't be used, or null. {@code checkLock}: refuse when another tablet holds it.
     */
    private Reply refusal(JsonObject tab, long id, long tabletId, boolean checkLock) {
        if (tab == null) {
            return refuse(NOT_FOUND, "Tab " + id + " not found");
        }
        if (!isOpen(tab)) {
            return refuse(ERROR, "Tab " + id + " is closed");
        }
        if (checkLock && lockedByOther(tab, tabletId)) {
            return refuse(ERROR, "Tab " + id + " is currently locked by another tablet");
        }
        return null;
    }

    private static boolean lockedByOther(JsonObject tab, long tabletId) {
        long lockedBy = Json.lng(tab, "lockedBy", 0);
        return lockedBy != 0 && lockedBy != tabletId;
    }

    private void lock(JsonObject tab, long tabletId) {
        if (Json.lng(tab, "lockedBy", 0) != tabletId) {
            tab.addProperty("lockedBy", tabletId);
            touch(tab);
        }
    }

    private static boolean isOpen(JsonObject tab) {
        String status = Json.str(tab, "tabStatus");
        return REGULAR_PRICE.equals(status) || DISCOUNTED.equals(status);
    }

    private static void close(JsonObject tab) {
        tab.addProperty("lockedBy", 0);
        tab.addProperty("closeTimestamp", System.currentTimeMillis());
    }

    private void touch(JsonObject tab) {
        tab.addProperty("updatedAt", store.tick());
    }

    private static void copyTabFields(JsonObject from, JsonObject tab) {
        for (String key : TAB_KEYS) {
            if (Json.has(from, key)) {
                tab.add(key, from.get(key).deepCopy());
            }
        }
    }

    private void addItems(JsonObject tab, List<JsonObject> newItems) {
        JsonArray items = tab.getAsJsonArray("items");
        for (JsonObject item : newItems) {
            if (ITEM_DELETED.equals(Json.str(item, "status"))) {
                continue;
            }
            JsonObject copy = item.deepCopy();
            copy.addProperty("id", store.nextTabItemId++);
            items.add(copy);
        }
    }

    /**
     * grandTotal and totalItemsCount as the tablet sent them; when absent, worked out from the
     * lines (totalPrice + tax, quantities) plus tip and service fee.
     */
    private static void fillTotals(JsonObject tab, JsonObject body) {
        if (!Json.has(body, "grandTotal")) {
            BigDecimal total = Json.dec(tab, "tip").add(Json.dec(tab, "serviceFee")).add(Json.dec(tab, "serviceFeeTax"));
            for (JsonObject item : Json.objects(tab, "items")) {
                total = total.add(Json.dec(item, "totalPrice")).add(Json.dec(item, "tax"));
            }
            tab.addProperty("grandTotal", total);
        }
        if (!Json.has(body, "totalItemsCount")) {
            long count = 0;
            for (JsonObject item : Json.objects(tab, "items")) {
                count += Json.lng(item, "quantity", 0);
            }
            tab.addProperty("totalItemsCount", count);
        }
    }

    /**
     * StoredCloudTabPayment from a CloudTabPayment sent with a new tab: the card of its
     * creditCardInfo (expiry and name are Keyczar cipher text there) or of its emvSwipeData.
     */
    private JsonObject storedPayment(JsonObject payment) {
        JsonObject stored = new JsonObject();
        stored.addProperty("id", store.nextTabPaymentId++);
        stored.addProperty("status", PAYMENT_CREATED);
        stored.add("type", payment.get("type"));
        stored.add("amount", payment.get("amount"));
        stored.add("amountBeforeTip", payment.get("amountBeforeTip"));
        JsonObject card = Json.obj(payment, "creditCardInfo");
        JsonObject swipe = Json.obj(payment, "emvSwipeData");
        if (card != null) {
            stored.add("creditCardType", card.get("type"));
            stored.addProperty("firstSixDigits", Json.str(card, "firstSix"));
            stored.addProperty("lastFourDigits", Json.str(card, "lastFour"));
            String month = plain(Json.str(card, "expirationMonth"));
            String year = plain(Json.str(card, "expirationYear"));
            if (month != null && year != null) {
                stored.addProperty("expirationDate", month + "/" + year);
            }
            stored.addProperty("nameOnCard", plain(Json.str(card, "cardholderName")));
        } else if (swipe != null) {
            stored.add("creditCardType", swipe.get("type"));
            String pan = Json.str(swipe, "maskedPAN");
            if (pan != null && pan.length() >= 10) {
                stored.addProperty("firstSixDigits", pan.substring(0, 6));
                stored.addProperty("lastFourDigits", pan.substring(pan.length() - 4));
            }
            String expiry = Json.str(swipe, "expiryDate");
            if (expiry != null && expiry.length() == 4) {
                stored.addProperty("expirationDate", expiry.substring(2, 4) + "/" + expiry.substring(0, 2));
            }
            stored.addProperty("nameOnCard", Json.str(swipe, "cardholderName"));
        }
        return stored;
    }

    /**
     * The plain text of Keyczar cipher text; text that isn't cipher text is returned as it is.
     */
    private String plain(String text) {
        String plain = store.decryptOrNull(text);
        return plain != null ? plain : text;
    }

    private static JsonObject full(JsonObject tab) {
        JsonObject content = new JsonObject();
        for (String key : FULL_KEYS) {
            if (tab.has(key)) {
                content.add(key, tab.get(key).deepCopy());
            }
        }
        return content;
    }

    /**
     * SummarizedCloudTab: {id, orderId, name, icon, grandTotal, totalItemsCount, status, locked,
     * menuId, locationGroupId}.
     */
    private static JsonObject summary(JsonObject tab) {
        JsonObject summary = new JsonObject();
        summary.addProperty("id", Json.lng(tab, "id", 0));
        summary.addProperty("orderId", Json.lng(tab, "orderId", 0));
        summary.addProperty("name", Json.str(tab, "name"));
        summary.add("icon", tab.get("icon"));
        summary.addProperty("grandTotal", Json.dec(tab, "grandTotal").doubleValue());
        summary.addProperty("totalItemsCount", Json.lng(tab, "totalItemsCount", 0));
        summary.add("status", tab.get("tabStatus"));
        summary.addProperty("locked", Json.lng(tab, "lockedBy", 0) != 0);
        summary.addProperty("menuId", Json.lng(tab, "menuId", 0));
        summary.addProperty("locationGroupId", Json.lng(tab, "locationGroupId", 0));
        return summary;
    }

    private static List<Long> ids(Call call) {
        List<Long> ids = new ArrayList<>();
        String text = call.query("tabIds");
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    ids.add(Long.parseLong(part.trim()));
                }
            }
        }
        return ids;
    }
}
