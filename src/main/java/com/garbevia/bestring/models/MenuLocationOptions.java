/*
 * Links one menu and one location, by id, to the tender options for that pair.
 */
package com.garbevia.bestring.models;

/**
 * The tender options a menu has at one location, as the server sends them with the menus.
 */
public class MenuLocationOptions {

    private long menuId;

    private long locationId;

    /**
     * Held as given, and the getter returns this same object, so edits made through it change
     * these options.
     */
    private TenderTypeOptions tenderTypes;

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public TenderTypeOptions getTenderTypes() {
        return tenderTypes;
    }

    public void setTenderTypes(TenderTypeOptions tenderTypes) {
        this.tenderTypes = tenderTypes;
    }
}
