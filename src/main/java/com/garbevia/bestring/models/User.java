/*
 * Plain model of a tablet user. The password string is stored and returned exactly as received,
 * and toString returns only the username so a list of users can be shown as text.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * A tablet user of a company. The password is the Keyczar ciphertext sent by the server; the
 * locations are the ones the user may work at.
 */
public class User extends BaseModel {

    private String username;
    private String password;
    private long companyId;
    /**
     * Null until set; the setter keeps the caller's list rather than copying it.
     */
    private List<Location> locations;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The username, shown by the login screen's autocomplete adapter.
     */
    @Override
    public String toString() {
        // Returns null when the username has not been set.
        return username;
    }
}
