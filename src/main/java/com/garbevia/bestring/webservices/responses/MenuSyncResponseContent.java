/*
 * Carries the parts of a single menu sync answer as plain fields with getters and setters and no
 * checks, so every object and list reference stays null when its key is missing from the JSON.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;

import java.util.List;

/**
 * Result of a single menu sync: the location group, whether the user and location are still
 * valid, the tender options per location and the menu. Filled by Gson, so field names must match
 * the JSON keys.
 */
public class MenuSyncResponseContent {

	private LocationGroup locationGroup;
	/**
	 * Primitive booleans, so an absent key reads as false rather than null, and a caller cannot
	 * tell a missing flag from a negative one.
	 */
	private boolean validUser;
	private boolean validLocation;
	private List<MenuLocationOptions> menuLocationOptions;
	/**
	 * Null unless the JSON carries a menu key, so callers must allow for it.
	 */
	private Menu menu;

	public LocationGroup getLocationGroup() {
		return locationGroup;
	}

	public void setLocationGroup(LocationGroup locationGroup) {
		this.locationGroup = locationGroup;
	}

	public boolean isValidUser() {
		return validUser;
	}

	public void setValidUser(boolean validUser) {
		this.validUser = validUser;
	}

	public boolean isValidLocation() {
		return validLocation;
	}

	public void setValidLocation(boolean validLocation) {
		this.validLocation = validLocation;
	}

	public List<MenuLocationOptions> getMenuLocationOptions() {
		return menuLocationOptions;
	}

	public void setMenuLocationOptions(List<MenuLocationOptions> menuLocationOptions) {
		this.menuLocationOptions = menuLocationOptions;
	}

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

}
