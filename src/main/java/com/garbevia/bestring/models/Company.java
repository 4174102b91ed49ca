/*
 * A company record on top of the common BaseModel fields: its name, a tablet id and its location
 * groups. The list reference is stored and returned as given, without copying.
 */
package com.garbevia.bestring.models;

import java.util.List;

public class Company extends BaseModel {
    private String name;
    private long tabletId;
    private List<LocationGroup> locationGroups;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public List<LocationGroup> getLocationGroups() {
        return locationGroups;
    }

    public void setLocationGroups(List<LocationGroup> locationGroups) {
        this.locationGroups = locationGroups;
    }
}
