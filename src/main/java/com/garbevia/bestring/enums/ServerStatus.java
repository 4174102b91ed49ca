/*
 * The names must match the status strings exactly, so a renamed constant no longer matches its
 * status.
 */
package com.garbevia.bestring.enums;

/**
 * Health status reported by the servers' /management/health endpoint, read by Gson from its
 * {"status":"UP"} body by constant name.
 */
public enum ServerStatus {
    UP,
    DOWN,
    OUT_OF_SERVICE,
    UNKNOWN
}
