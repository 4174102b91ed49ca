/*
 * Ties the users sync envelope to UsersContent, whose three fields are stored and returned exactly
 * as given, with no merging of changed and deleted users.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.User;

import java.util.List;

/**
 * Response of the users sync: users changed since the date sent, ids of deleted users, and the
 * server date to send next time.
 */
public class UsersResponse extends FCSResponse<UsersResponse.UsersContent> {

	/**
	 * Filled by Gson, so field names must match the JSON keys.
	 */
	public static class UsersContent {

		private List<User> users;
		/**
		 * Ids only; null when the key is absent, so callers check it before removing anything.
		 */
		private List<Long> deletedUsers;
		private String lastUpdate;

		public List<User> getUsers() {
			return users;
		}

		public void setUsers(List<User> users) {
			this.users = users;
		}

		public List<Long> getDeletedUsers() {
			return deletedUsers;
		}

		public void setDeletedUsers(List<Long> deletedUsers) {
			this.deletedUsers = deletedUsers;
		}

		public String getLastUpdate() {
			return lastUpdate;
		}

		public void setLastUpdate(String lastUpdate) {
			this.lastUpdate = lastUpdate;
		}
	}

}
