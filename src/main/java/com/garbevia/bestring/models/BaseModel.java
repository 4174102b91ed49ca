/*
 * Every model shares this one long id. An id that was never set stays 0, the Java default.
 */
package com.garbevia.bestring.models;

/**
 * Base of every stored model: the row id, which is also the server id where the server gives one.
 */
public class BaseModel {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
