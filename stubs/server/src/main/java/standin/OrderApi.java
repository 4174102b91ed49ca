// Stand-in for the order server (test support, not part of the app): orders, voids and receipt
// e-mails.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Order server calls. An order is approved unless one of its payments
 * can't be covered: a wristband's sponsor or patron funds below the amount, item tokens below the
 * quantity redeemed, an open loop that isn't active, or a card the group's stored card list marks
 * declined. Approved orders take their amounts off the wristbands; a void gives them back.
 */
final class OrderApi extends Api {

    /** ProcessedPaymentResult constants as sent. */
    static final String APPROVED = "APPROVED";
    static final String DECLINED = "DECLINED";

    /** TenderType codes of the cashless payments. */
    private static final String OPEN_LOOP = "5";
    private static final String SPONSOR_LOADED_FUNDS = "6";
    private static final String PATRON_LOADED_FUNDS = "7";
    /** DiscountType code of an item paid with a wristband item token. */
    private static final String TOKEN_DISCOUNTED = "4";
    /** OpenLoopStatus code ACTIVE. */
    private static final String OPEN_LOOP_ACTIVE = "1";
    /** CreditCardStatus code DECLINED in the stored card list. */
    static final String CARD_DECLINED = "1";
    /** Issuer answer for a chip card (tag 8A, "00" = approved), Base64 as the app expects it. */
    private static final String EMV_APPROVED = "igIwMA==";

    OrderApi(Store store) {
        super(store);
    }

    @Override
    void register(Routes routes) {
        routes.add("orders", "POST", "/api/v2/orders", this::order);
        routes.add("orders", "PUT", "/api/v1/orders/void", this::voidOrder);
        routes.add("orders", "PUT", "/api/v1/orders/([^/]+)/sendEmail", this::sendEmail);
    }

    /**
     * Order upload, in real time or from the batch queue: body = Order. Sending the same orderId
     * again (a batch retry) gets the first answer back and changes nothing.
     */
    private Reply order(Call call) {
        JsonObject order = call.json().getAsJsonObject();
        String orderId = Json.str(order, "orderId");
        if (orderId == null) {
            return refuse(ERROR, "orderId is required");
        }
        JsonObject stored = store.order(orderId);
        if (stored == null) {
            List<Change> changes = new ArrayList<>();
            String problem = cardProblem(order);
            if (problem == null) {
                problem = cashlessChanges(order, changes);
            }
            boolean approved = problem == null;
            if (approved) {
                apply(changes, -1);
            }
            stored = new JsonObject();
            stored.addProperty("orderId", orderId);
            stored.add("order", order);
            stored.addProperty("paymentId", store.nextPaymentId++);
            stored.addProperty("paymentResult", approved ? APPROVED : DECLINED);
            stored.addProperty("resultMessage", approved ? "Approved" : problem);
            stored.addProperty("emvData", approved && hasChipPayment(order) ? EMV_APPROVED : null);
            stored.addProperty("voided", false);
            stored.addProperty("receivedAt", System.currentTimeMillis());
            store.orders.add(stored);
        }
        return ok(paymentContent(Json.lng(stored, "paymentId", 0), Json.str(stored, "paymentResult"),
                Json.str(stored, "resultMessage"), Json.str(stored, "emvData")));
    }

    /**
     * Void: {"orderId", "batch", "reason" (VoidReason ordinal), "order"}. Approved when the
     * order was received; voiding it again is approved without giving anything back twice.
     */
    private Reply voidOrder(Call call) {
        JsonObject body = call.json().getAsJsonObject();
        String orderId = Json.str(body, "orderId");
        JsonObject stored = store.order(orderId);
        String result;
        String message;
        if (stored == null) {
            result = DECLINED;
            message = "Order " + orderId + " not found";
        } else if (Json.bool(stored, "voided")) {
            result = APPROVED;
            message = "Order " + orderId + " was already voided";
        } else {
            if (APPROVED.equals(Json.str(stored, "paymentResult"))) {
                List<Change> changes = new ArrayList<>();
                cashlessChanges(stored.getAsJsonObject("order"), changes);
                apply(changes, +1);
            }
            stored.addProperty("voided", true);
            result = APPROVED;
            message = "Order " + orderId + " voided";
        }
        JsonObject record = new JsonObject();
        record.addProperty("orderId", orderId);
        record.add("batch", body.get("batch"));
        record.add("reason", body.get("reason"));
        record.addProperty("paymentResult", result);
        record.addProperty("resultMessage", message);
        record.addProperty("receivedAt", System.currentTimeMillis());
        store.voids.add(record);
        return ok(paymentContent(stored == null ? 0 : Json.lng(stored, "paymentId", 0), result, message, null));
    }

    /**
     * Receipt e-mail: body {"email"}.
     */
    private Reply sendEmail(Call call) {
        JsonElement json = call.json();
        String email = json.isJsonObject() ? Json.str(json.getAsJsonObject(), "email") : null;
        if (email == null || email.trim().isEmpty()) {
            return refuse(ERROR, "An e-mail address is required");
        }
        JsonObject record = new JsonObject();
        record.addProperty("orderId", call.param(0));
        record.addProperty("email", email);
        record.addProperty("orderKnown", store.order(call.param(0)) != null);
        record.addProperty("receivedAt", System.currentTimeMillis());
        store.emails.add(record);
        return ok("Receipt sent to " + email, null);
    }

    /**
     * A wristband balance or token count to move by {@code amount} (times the sign given to
     * {@link #apply}).
     */
    private static final class Change {
        final JsonObject tag;
        final JsonObject target;
        final String field;
        final BigDecimal amount;

        Change(JsonObject tag, JsonObject target, String field, BigDecimal amount) {
            this.tag = tag;
            this.target = target;
            this.field = field;
            this.amount = amount;
        }
    }

    /**
     * Collects what the order's cashless payments and item tokens take off the wristbands.
     *
     * @return why the order can't be covered, or null
     */
    private String cashlessChanges(JsonObject order, List<Change> changes) {
        for (JsonObject payment : Json.objects(order, "payments")) {
            String type = Json.str(payment, "type");
            BigDecimal amount = Json.dec(payment, "amount");
            if (SPONSOR_LOADED_FUNDS.equals(type)) {
                JsonObject info = Json.obj(payment, "sponsorLoadedFundsInformation");
                JsonObject tag = tagOf(info);
                JsonObject funds = null;
                JsonObject closedLoop = tag == null ? null : Json.obj(tag, "closedLoop");
                for (JsonObject candidate : Json.objects(closedLoop, "sponsorLoadedFunds")) {
                    if (Json.lng(candidate, "id", 0) == Json.lng(info, "sponsorLoadedFundsId", -1)) {
                        funds = candidate;
                    }
                }
                if (funds == null) {
                    return "Sponsor funds not found";
                }
                changes.add(new Change(tag, funds, "balance", amount));
            } else if (PATRON_LOADED_FUNDS.equals(type)) {
                JsonObject info = Json.obj(payment, "patronLoadedFundsInformation");
                JsonObject tag = tagOf(info);
                JsonObject funds = tag == null ? null : Json.obj(Json.obj(tag, "closedLoop"), "patronLoadedFunds");
                if (funds == null) {
                    return "Patron funds not found";
                }
                changes.add(new Change(tag, funds, "balance", amount));
            } else if (OPEN_LOOP.equals(type)) {
                JsonObject tag = tagOf(Json.obj(payment, "openLoopInformation"));
                JsonObject openLoop = tag == null ? null : Json.obj(tag, "openLoop");
                if (openLoop == null || !OPEN_LOOP_ACTIVE.equals(Json.str(openLoop, "status"))) {
                    return "Open loop declined";
                }
            }
        }
        for (JsonObject item : Json.objects(order, "items")) {
            for (JsonObject discount : Json.objects(item, "discounts")) {
                if (!TOKEN_DISCOUNTED.equals(Json.str(discount, "type"))) {
                    continue;
                }
                long tokenId = Json.lng(discount, "appliedCashlessTagPromotionId", 0);
                JsonObject tag = null;
                JsonObject token = null;
                for (JsonObject candidate : store.wristbands) {
                    for (JsonObject itemToken : Json.objects(Json.obj(candidate, "closedLoop"), "itemTokens")) {
                        if (Json.lng(itemToken, "id", 0) == tokenId) {
                            tag = candidate;
                            token = itemToken;
                        }
                    }
                }
                if (token == null) {
                    return "Item token " + tokenId + " not found";
                }
                changes.add(new Change(tag, token, "quantity", BigDecimal.valueOf(Json.lng(item, "quantity", 0))));
            }
        }
        // Several payments may draw on the same funds, so the check runs on the totals.
        for (Change change : changes) {
            BigDecimal total = BigDecimal.ZERO;
            for (Change other : changes) {
                if (other.target == change.target) {
                    total = total.add(other.amount);
                }
            }
            if (Json.dec(change.target, change.field).compareTo(total) < 0) {
                return "quantity".equals(change.field) ? "Not enough item tokens" : "Insufficient funds";
            }
        }
        return null;
    }

    private JsonObject tagOf(JsonObject info) {
        return info == null ? null : store.wristband(Json.lng(info, "cashlessTagId", 0), Json.str(info, "uid"));
    }

    private void apply(List<Change> changes, int sign) {
        for (Change change : changes) {
            BigDecimal value = Json.dec(change.target, change.field)
                    .add(change.amount.multiply(BigDecimal.valueOf(sign)));
            if ("quantity".equals(change.field)) {
                change.target.addProperty(change.field, value.intValue());
            } else {
                change.target.addProperty(change.field, value);
            }
            store.touch(change.tag);
        }
    }

    /**
     * A card payment whose first six and last four digits match a card of the order's group that
     * the stored card list marks declined.
     */
    private String cardProblem(JsonObject order) {
        long groupId = Json.lng(order, "locationGroupId", 0);
        for (JsonObject payment : Json.objects(order, "payments")) {
            String[] digits = cardDigits(payment);
            if (digits == null) {
                continue;
            }
            for (JsonObject card : store.creditCards) {
                if (Json.lng(card, "locationGroupId", 0) == groupId
                        && CARD_DECLINED.equals(Json.str(card, "status"))
                        && digits[0].equals(Json.str(card, "firstSix"))
                        && digits[1].equals(Json.str(card, "lastFour"))) {
                    return "Card declined";
                }
            }
        }
        return null;
    }

    /**
     * {firstSix, lastFour} from creditCardInfo (MagTek/manual), emvSwipeData or emvData
     * (maskedPAN), or null when the payment has no card.
     */
    private static String[] cardDigits(JsonObject payment) {
        JsonObject info = Json.obj(payment, "creditCardInfo");
        if (info != null && Json.has(info, "firstSix") && Json.has(info, "lastFour")) {
            return new String[] {Json.str(info, "firstSix"), Json.str(info, "lastFour")};
        }
        for (String key : new String[] {"emvSwipeData", "emvData"}) {
            String pan = Json.str(Json.obj(payment, key), "maskedPAN");
            if (pan != null && pan.length() >= 10) {
                return new String[] {pan.substring(0, 6), pan.substring(pan.length() - 4)};
            }
        }
        return null;
    }

    private static boolean hasChipPayment(JsonObject order) {
        for (JsonObject payment : Json.objects(order, "payments")) {
            if (Json.obj(payment, "emvData") != null) {
                return true;
            }
        }
        return false;
    }
}
