/*
 * Collects WHERE conditions and their bound values in two parallel lists for DAO queries. Each
 * value must be added in the same order as its "?" placeholder, since nothing checks that the two
 * counts match.
 */
package com.garbevia.bestring.daos.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * WHERE clauses ("column = ?") and the values bound to them, kept in step.
 */
public class SqlRestrictionsWrapper {

    private final List<String> restrictions = new ArrayList<>();
    private final List<String> restrictionValues = new ArrayList<>();

    public void addRestriction(String restriction) {
        restrictions.add(restriction);
    }

    public void addRestrictionValue(String value) {
        restrictionValues.add(value);
    }

    /** The restrictions joined with AND, or null when there is none. */
    public String getWhereClause() {
        // Example: "id = ?" then "order_id = ?" gives "id = ? AND order_id = ?".
        return restrictions.isEmpty() ? null : String.join(" AND ", restrictions);
    }

    public String[] getRestrictionValues() {
        // Returns a new array on each call, empty when no value was added.
        return restrictionValues.toArray(new String[0]);
    }
}
