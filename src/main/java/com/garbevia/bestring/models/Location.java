/*
 * Plain holder for a location's name, company, synced group and menu ids.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * A location of a company. locationGroupId is the group it was synced for, and menuIds are the
 * menus served there; both are stored as link rows, not on the location itself.
 */
public class Location extends BaseModel {

    private String name;
    private long companyId;
    private long locationGroupId;
    private List<Long> menuIds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    /**
     * Returns the held list itself, so changes made through it change this location; it is null
     * until setMenuIds is called.
     */
    public List<Long> getMenuIds() {
        return menuIds;
    }

    public void setMenuIds(List<Long> menuIds) {
        this.menuIds = menuIds;
    }
}
