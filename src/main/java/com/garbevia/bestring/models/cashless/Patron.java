/*
 * Holds a single patron e-mail string, null until setEmail is called, with no format check.
 */
package com.garbevia.bestring.models.cashless;

/**
 * The patron a cashless tag is registered to; only the e-mail is kept on the tablet.
 */
public class Patron {
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
