/*
 * Plain data model of a promotion, holding a name and the id of its location group. Its own id is
 * handled by BaseModel.
 */
package com.garbevia.bestring.models;

/**
 * A promotion of a location group; item tokens on cashless tags are issued for a promotion.
 */
public class Promotion extends BaseModel {

    private String name;

    /**
     * The ID of the location group this promotion belongs to
     */
    private long locationGroupId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }
}
