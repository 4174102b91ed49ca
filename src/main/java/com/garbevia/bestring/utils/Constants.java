/*
 * Holds the shared string keys, URL path templates and one numeric constant that the app's
 * networking, intents, broadcasts and stored preferences all refer to, so that each writer and
 * reader of a value uses the same text. Most API paths are format templates whose placeholders are
 * filled in order by the caller. BrandingUtils, for example, opens SHARED_PREFS_FILE_NAME with
 * MODE_PRIVATE and reads SHARED_PREF_LOCATION_GROUP_ID from it to pick images, welcome text and
 * the surcharge label.
 */
package com.garbevia.bestring.utils;

import java.math.BigDecimal;

public class Constants {
    // API parameters
    public static final String API_PARAM_ORDER = "order";
    public static final String API_PARAM_ORDER_ID = "orderId";
    public static final String API_PARAM_TABLET = "X-Auth-Tablet";

    public static final String API_PARAM_USERNAME = "X-Auth-Username";
    public static final String API_PARAM_PASSWORD = "X-Auth-Password";
    public static final String API_PARAM_BATCH = "batch";
    public static final String API_PARAM_VOID_REASON = "reason";

    // API paths
    public static final String API_PATH_COMPANY_LOGIN = "/api/v2/companies";
    /**
     * Each path carries its own version segment (v1, v2, v3 or v5), so moving one endpoint to
     * another version means editing only that template. Every %d must receive an integer type such
     * as int or long when filled with String.format, or it throws
     * IllegalFormatConversionException.
     */
    public static final String API_PATH_CREATE_USER = "/api/v2/companies/%d/users";
    /**
     * For example, String.format(API_PATH_MENUS, 5, 12) gives
     * "/api/v5/companies/5/menus?locationGroupId=12"; the company id comes first, then the
     * location group id.
     */
    public static final String API_PATH_MENUS = "/api/v5/companies/%d/menus?locationGroupId=%d";
    public static final String API_PATH_LOCATIONS = "/api/v2/companies/%d/locations?locationGroupId=%d";
    public static final String API_PATH_SYNC_LOCATION_GROUPS = "/api/v2/companies/%d";
    public static final String API_PATH_USERS = "/api/v2/companies/%d/users?locationGroupId=%d";
    /**
     * String.format inserts the %s value exactly as given and does no URL encoding, so any
     * characters in lastUpdate that a query string cannot hold must be encoded before formatting.
     */
    public static final String API_PATH_SYNC_USERS = "/api/v2/companies/%d/users?locationGroupId=%d&lastUpdate=%s";
    public static final String API_PATH_SYNC_MENU = "/api/v5/companies/%d/menus/%d?locationGroupId=%d&locationId=%d&userId=%s";
    public static final String API_PATH_UPLOAD_ORDER = "/api/v2/orders";
    public static final String API_PATH_UPLOAD_ORDER_HEALTH = "/management/health";
    public static final String API_PATH_VOID_ORDER = "/api/v1/orders/void";
    public static final String API_PATH_SEND_EMAIL = "/api/v1/orders/%s/sendEmail";
    public static final String API_PATH_CHECK_STATUS = "/api/v1/checkStatus";
    /**
     * The %s sits directly after "?" and is joined to "page" with no separator, so any text placed
     * there must end with its own "&"; with an empty string the query starts at page.
     */
    public static final String API_PATH_CC_INFO = "/api/v2/locationGroups/%d/creditCard?%spage=%d&offset=%d";
    public static final String API_PATH_CASHLESS_TAG_LIST = "/api/v3/locationGroups/%d/wristband?%spage=%d&offset=%d";

    // cloud tabs
    public static final String API_PATH_CLOUD_TABS_LIST = "/api/v2/tabs/menus/%d/locationGroups/%d?lastUpdated=%s&tabletId=%d";
    public static final String API_PATH_CLOUD_TABS_CREATE = "/api/v1/tabs";
    public static final String API_PATH_DELETE_CLOUD_TAB = "/api/v1/tabs/%d?userId=%d&tabletId=%d&timestamp=%d";
    /**
     * The tab ids go in as one preformatted string through %s; the template does no joining of a
     * list, so the caller builds the separated id text.
     */
    public static final String API_PATH_DELETE_CLOUD_TABS = "/api/v1/tabs?tabIds=%s&userId=%d&tabletId=%d&timestamp=%d";
    public static final String API_PATH_GET_CLOUD_TABS = "/api/v2/tabs?tabIds=%s&tabletId=%d&userId=%d&timestamp=%d";
    /**
     * The %b placeholder prints "true" or "false" for a Boolean argument; under Formatter rules a
     * null argument prints "false" and any other non-null object prints "true".
     */
    public static final String API_PATH_GET_CLOUD_TAB = "/api/v3/tabs/%d?tabletId=%d&userId=%d&timestamp=%d&readOnly=%b";
    public static final String API_PATH_UNLOCK_CLOUD_TAB = "/api/v2/tabs/%d?tabletId=%d&timestamp=%d";
    public static final String API_PATH_UNLOCK_CLOUD_TABS = "/api/v2/tabs?tabIds=%s&tabletId=%d&timestamp=%d";
    public static final String API_PATH_CLOUD_TAB_PAY_OUT = "/api/v1/tabs/%d/payments";
    /**
     * Six %d values are filled in this order: tab id, payment id, userId, tabletId, updatedAt,
     * timestamp. Swapping two long arguments still formats without error but builds the wrong
     * request.
     */
    public static final String API_PATH_DELETE_CLOUD_TAB_PAYMENT = "/api/v1/tabs/%d/payments/%d?userId=%d&tabletId=%d&updatedAt=%d&timestamp=%d";
    public static final String API_PATH_UPDATE_CLOUD_TAB = "/api/v1/tabs/%d?unlock=%b";

    // Intent parameters
    public static final String EXTRA_BATCHED_ORDERS_COUNT = "com.garbevia.bestring.extra.BATCHED_ORDERS_COUNT";
    /**
     * Extra keys are prefixed with the app's package name, so they stay apart from keys that other
     * code might put in the same Intent. The sender and the reading activity must use the same
     * constant.
     */
    public static final String EXTRA_LOCATION_NAME = "com.garbevia.bestring.extra.LOCATION_NAME";
    public static final String EXTRA_MIN_APP_VERSION = "com.garbevia.bestring.extra.MIN_APP_VERSION";
    public static final String EXTRA_CASHLESS_TAGS_COUNT = "com.garbevia.bestring.extra.CASHLESS_TAGS_COUNT";
    public static final String EXTRA_APP_VERSION_CODE = "com.garbevia.bestring.extra.APP_VERSION_CODE";
    public static final String EXTRA_APP_STARTING = "com.garbevia.bestring.extra.APP_STARTING";
    public static final String EXTRA_CLOSE_LOCATION_LIST = "com.garbevia.bestring.extra.CLOSE_LOCATION_LIST";
    public static final String EXTRA_STAY_OPEN = "com.garbevia.bestring.extra.STAY_OPEN";
    public static final String EXTRA_RUN_REFRESH = "com.garbevia.bestring.extra.RUN_REFRESH";
    public static final String EXTRA_PREVIOUS_ACTIVITY_CLOSED = "com.garbevia.bestring.extra.PREVIOUS_ACTIVITY_CLOSED";
    public static final String EXTRA_MENU_ID = "com.garbevia.bestring.extra.MENU_ID";
    public static final String EXTRA_DINING_PREFERENCE = "com.garbevia.bestring.extra.DINING_PREFERENCE";

    /**
     * These strings are broadcast action names; a receiver only gets the broadcast if it registers
     * for exactly the same action string that the sender uses.
     */
    public static final String BROADCAST_BATCHED_ORDERS = "com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED";
    public static final String BROADCAST_HEARTBEAT = "com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT";
    public static final String BROADCAST_CASHLESS_TAG_COUNT_CHANGED = "com.garbevia.bestring.broadcast.CASHLESS_TAG_COUNT_CHANGED";
    public static final String BROADCAST_APP_VERSION_CODE = "com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED";
    public static final String BROADCAST_CLOUD_TABS_COUNT = "com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT";

    // Shared preferences keys
    public static final String SHARED_PREFS_FILE_NAME = "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY";
    /**
     * Kept as a separate preferences file from SHARED_PREFS_FILE_NAME, so clearing or editing one
     * file leaves the keys stored in the other untouched.
     */
    public static final String SHARED_PREFS_PERMANENT_FILE_NAME = "com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY";
    public static final String SHARED_PREF_USER_ID = "com.garbevia.bestring.pref.USER_ID";
    public static final String SHARED_PREF_COMPANY_ID = "com.garbevia.bestring.pref.COMPANY_ID";
    public static final String SHARED_PREF_LOCATION_ID = "com.garbevia.bestring.pref.LOCATION_ID";
    /**
     * Stored as a long. BrandingUtils reads it with a default of 0 when it is absent; 0 matches
     * none of its branding ids, so the default image and message resource ids are returned.
     */
    public static final String SHARED_PREF_LOCATION_GROUP_ID = "com.garbevia.bestring.pref.LOCATION_GROUP_ID";
    public static final String SHARED_PREF_LOCATION_GROUP_CHOSEN = "com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN";
    public static final String SHARED_PREF_LOCATION_GROUP_NAME = "com.garbevia.bestring.pref.LOCATION_GROUP_NAME";
    public static final String SHARED_PREF_USER_NAME = "com.garbevia.bestring.pref.USER_NAME";
    public static final String SHARED_PREF_COMPANY_NAME = "com.garbevia.bestring.pref.COMPANY_NAME";
    public static final String SHARED_PREF_COMPANY_USERNAME = "com.garbevia.bestring.pref.COMPANY_USERNAME";
    public static final String SHARED_PREF_COMPANY_PASSWORD = "com.garbevia.bestring.pref.COMPANY_PASSWORD";
    public static final String SHARED_PREF_ORDER_COUNTER = "com.garbevia.bestring.pref.ORDER_COUNTER";
    public static final String SHARED_PREF_USN_COUNTER = "com.garbevia.bestring.pref.USN_COUNTER";
    /**
     * Key strings are saved on the device with their values, so changing any key text here makes
     * values already stored under the old text unreachable.
     */
    public static final String SHARED_PREF_USN_DATE = "com.garbevia.bestring.pref.USN__DATE";
    public static final String SHARED_PREF_KITCHEN_PRINTER_MODEL = "com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL";
    public static final String SHARED_PREF_BAR_PRINTER_MODEL = "com.garbevia.bestring.pref.BAR_PRINTER_MODEL";
    public static final String SHARED_PREF_KITCHEN_PRINTER_NAME = "com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME";
    public static final String SHARED_PREF_BAR_PRINTER_NAME = "com.garbevia.bestring.pref.BAR_PRINTER_NAME";
    public static final String SHARED_PREF_TABLET_ID = "com.garbevia.bestring.pref.TABLET_ID";
    public static final String SHARED_PREF_KITCHEN_PRINTER_IP_ADDRESS = "com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS";
    public static final String SHARED_PREF_BAR_PRINTER_IP_ADDRESS = "com.garbevia.bestring.pref.BAR_PRINTER_IP_ADDRESS";
    public static final String SHARED_PREF_PRINTER_IP_ADDRESS = "com.garbevia.bestring.pref.PRINTER_IP_ADDRESS";
    public static final String SHARED_PREF_PRINTER_MAC_ADDRESS = "com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS";
    public static final String SHARED_PREF_LOGGED_IN = "com.garbevia.bestring.pref.LOGGED_IN";
    public static final String SHARED_PREF_CASHLESS_TAG_LIST_PAGE = "com.garbevia.bestring.pref.CASHLESS_TAG_LIST_PAGE";
    public static final String SHARED_PREF_CC_PAGE = "com.garbevia.bestring.pref.CC_PAGE";
    public static final String SHARED_PREF_MIN_APK_VESION = "com.garbevia.bestring.pref.MIN_APK_VERSION";
    public static final String SHARED_PREF_PRINTER_MODEL = "com.garbevia.bestring.pref.PRINTER_MODEL";
    public static final String SHARED_PREF_TIMESTAMP = "com.garbevia.bestring.pref.TIMESTAMP";
    public static final String SHARED_PREF_VERSION_CODE_AVAILABLE = "com.garbevia.bestring.pref.VERSION_CODE_AVAILABLE";
    public static final String SHARED_PREF_REVERSE_UID_ENABLED = "com.garbevia.bestring.pref.REVERSE_UID_ENABLED";
    public static final String SHARED_PREF_PRINTER_MODEL_NAME = "com.garbevia.bestring.pref.PRINTER_MODEL_NAME";
    public static final String SHARED_PREF_PRINTER_PORT_NAME = "com.garbevia.bestring.pref.PRINTER_PORT_MODEL";
    public static final String SHARED_PREF_PREVIOUS_LOCATION_GROUP_ID = "com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID";
    public static final String SHARED_PREF_LOCAL_EMV_SETUP = "com.garbevia.bestring.pref.EMV_SETUP";
    public static final String SHARED_PREF_LOCAL_ORDER_SENDING_SETUP = "com.garbevia.bestring.pref.ORDER_SENDING_SETUP";
    /**
     * This key is itself a template: two integers are formatted into it, so each pair of ids gets
     * its own stored entry, e.g. values 3 and 9 give a key ending in "_3_9".
     */
    public static final String SHARED_PREF_CLOUD_TAB_LAST_UPDATED = "com.garbevia.bestring.pref.CLOUD_TAB_LAST_UPDATED_%d_%d";
    public static final String SHARED_PREF_CUSTOM_TABLET_ID = "com.garbevia.bestring.pref.TABLET_CUSTOM_ID";

    // BigDecimal constants
    public static final BigDecimal BIG_DECIMAL_HUNDRED = new BigDecimal(100);

    // Url for CUPS
    public static final String CUPS_URL = "http://%s:631/printers/%s";

}
