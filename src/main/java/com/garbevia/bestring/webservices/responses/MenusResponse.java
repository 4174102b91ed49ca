/*
 * Ties the menus sync envelope to MenusContent, a field-for-field mirror of the JSON content
 * object whose three lists are stored and returned as given, with no copying or checks.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;

import java.util.List;

/**
 * Response of the menus sync: the menus of a location group, their tender options per location,
 * and the ids of archived menus.
 */
public class MenusResponse extends FCSResponse<MenusResponse.MenusContent> {

	/**
	 * Filled by Gson, so field names must match the JSON keys.
	 */
	public static class MenusContent {

		private List<Menu> menus;
		private List<MenuLocationOptions> menuLocationOptions;
		/**
		 * Holds menu ids as boxed Long; an absent key leaves the list null rather than empty, so
		 * callers must check it before iterating.
		 */
		private List<Long> archivedMenus;

		public List<Menu> getMenus() {
			return menus;
		}

		public void setMenus(List<Menu> menus) {
			this.menus = menus;
		}

		public List<MenuLocationOptions> getMenuLocationOptions() {
			return menuLocationOptions;
		}

		public void setMenuLocationOptions(List<MenuLocationOptions> menuLocationOptions) {
			this.menuLocationOptions = menuLocationOptions;
		}

		public List<Long> getArchivedMenus() {
			return archivedMenus;
		}

		public void setArchivedMenus(List<Long> archivedMenus) {
			this.archivedMenus = archivedMenus;
		}
	}

}
