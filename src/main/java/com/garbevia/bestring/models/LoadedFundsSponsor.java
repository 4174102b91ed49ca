/*
 * Holds a sponsor's name and its location group id, plus the id inherited from BaseModel, which
 * the DAO reads and writes.
 */
package com.garbevia.bestring.models;

public class LoadedFundsSponsor extends BaseModel {
    private String name;
    private long locationGroupId;

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroup) {
        this.locationGroupId = locationGroup;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
