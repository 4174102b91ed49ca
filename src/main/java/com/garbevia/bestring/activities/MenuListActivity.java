/*
 * Lists the menus stored locally for the location id saved in shared preferences, and opens
 * MenuActivity for the menu the user taps. When exactly one menu exists and no STAY_OPEN extra was
 * given, it skips the list, opens that menu and closes itself. A refresh runs a chain of
 * downloads: location groups, then menus, then locations, then users. Each step starts only from
 * the previous step's success callback, and all of them share one progress dialog whose message
 * each step replaces. Checks along the chain send the user back to group selection, location
 * selection or login when the saved group is inactive, the saved location is gone or the user is
 * no longer found.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.List;

public class MenuListActivity extends BaseActivity {
	/**
	 * Tag for the log lines written by the download error callbacks.
	 */
	private static final String TAG = MenuListActivity.class.getName();

	@BindView(R.id.list_menu)
	ListView menuListView;

	/**
	 * Request code used when opening MenuActivity; onActivityResult acts only on results that
	 * carry it.
	 */
	private static final int MENU_REQUEST_CODE = 1;

	/**
	 * Backing list handed to menuAdapter. It is cleared and refilled in place, so the adapter
	 * keeps the same list and only needs notifyDataSetChanged.
	 */
	private List<Menu> menus;
	private ArrayAdapter<Menu> menuAdapter;
	/**
	 * Created in downloadLocationGroups and reused by the later steps, which only change its
	 * message. downloadMenus, downloadLocations and downloadUsers therefore depend on it already
	 * existing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set in buildScreen when STAY_OPEN is given, so that the first onResume starts one refresh.
	 */
	private boolean runRefresh;

	@Override
	protected void buildScreen() {
		// Binding must happen before menuListView is used below.
		ButterKnife.bind(this);

		final SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

		// A missing key gives 0, which is passed to the DAO as it is.
		long locationId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);

		MenuDao menuDao = new MenuDao(this);

		menus = new ArrayList<>();

		List<Menu> daoMenus = menuDao.findByLocationId(locationId);

		// A null result from the DAO leaves the list empty instead of failing.
		if (daoMenus != null) {
			menus.addAll(daoMenus);
		}

		boolean stayOpen = getIntent().getBooleanExtra("com.garbevia.bestring.extra.STAY_OPEN", false);

		// For example, one menu and no STAY_OPEN skips this screen. STAY_OPEN true, or zero or two
		// menus, shows the list.
		if (menus.size() == 1 && !stayOpen) {
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("com.garbevia.bestring.extra.MENU_ID", menus.get(0).getId());
			// Set because finish() below removes this list from the back stack.
			intent.putExtra("com.garbevia.bestring.extra.PREVIOUS_ACTIVITY_CLOSED", true);
			startActivity(intent);
			finish();
		} else {
			// Each row in item_list_view shows the Menu's toString text.
			menuAdapter = new ArrayAdapter<>(this, R.layout.item_list_view, menus);
			menuListView.setAdapter(menuAdapter);

			menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes menus directly, because the adapter displays this same
					// list in the same order.
					Menu menu = menus.get(position);

					Intent intent = new Intent(MenuListActivity.this, MenuActivity.class);
					intent.putExtra("com.garbevia.bestring.extra.MENU_ID", menu.getId());

					// Started for a result so that onActivityResult can reload, close or refresh
					// this screen when the menu screen returns.
					startActivityForResult(intent, MENU_REQUEST_CODE);
				}
			});

			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {
				// Title filled with the saved group name and user name; a missing value becomes an
				// empty string.
				actionBar.setTitle(getString(R.string.menu_list_title,
						sharedPref.getString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", ""),
						sharedPref.getString("com.garbevia.bestring.pref.USER_NAME", "")));
			}

			// The download is not started here; onResume picks it up through the flag.
			if (stayOpen) {
				runRefresh = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared first so that later resumes don't start another download.
		if (runRefresh) {
			runRefresh = false;
			downloadLocationGroups();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_menu_list;
	}

	@Override
	protected int getActionBarMenuId() {
		return R.menu.app_bar_menus;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// There are three outcomes. RESULT_OK with CLOSE_LOCATION_LIST forwards the result and
		// closes. RESULT_OK otherwise reloads the menus from the local store. Any other result for
		// this request code runs the full download chain.
		if (resultCode == RESULT_OK && requestCode == MENU_REQUEST_CODE) {
			if (data != null && data.getBooleanExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", false)) {
				// The same intent is passed up, so the caller also sees CLOSE_LOCATION_LIST.
				setResult(RESULT_OK, data);
				finish();
			} else {
				// Update the menu list because something has changed
				menus.clear();

				SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				long locationId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);

				MenuDao menuDao = new MenuDao(this);

				List<Menu> daoMenus = menuDao.findByLocationId(locationId);

				if (daoMenus != null) {
					menus.addAll(daoMenus);
				}
				// menuAdapter is set here, because results only arrive from item clicks, which
				// exist only when the list was shown.
				menuAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == MENU_REQUEST_CODE) {
			downloadLocationGroups();
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the saved location before the default back handling finishes this screen.
		SharedPreferences.Editor prefEditor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
		prefEditor.remove("com.garbevia.bestring.pref.LOCATION_ID");
		prefEditor.apply();

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_back:
				onBackPressed();
				return true;
			// Opens the location list with STAY_OPEN so it stays shown. It also sets
			// CLOSE_LOCATION_LIST as this screen's result for whichever screen started it.
			case R.id.action_change_location:
				Intent intent = new Intent(this, LocationListActivity.class);
				intent.putExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", true);
				intent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true); // So the next activity doesn't redirect immediately
				setResult(RESULT_OK, intent);
				startActivity(intent);
				finish();
				return true;
			case R.id.action_logout:
				// Clears the saved location, then restarts at login in a new task with
				// RUN_REFRESH; the clear-task flags drop every screen beneath it.
				SharedPreferences.Editor prefEditor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
				prefEditor.remove("com.garbevia.bestring.pref.LOCATION_ID");
				prefEditor.apply();

				intent = new Intent(this, UserLoginActivity.class);
				intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				return true;
			case R.id.action_refresh:
				downloadLocationGroups();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void downloadLocationGroups() {
		// The dialog created here is the one the later steps reuse and that every end of the chain
		// dismisses.
		progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_progress_downloading_location_groups));

		final SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		// A missing company id becomes 0.
		long companyId = sharedPref.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);

		DownloadUtils.syncLocationGroups(this, companyId, new DownloadUtils.DownloadListener() {
			@Override
			public void onDownloadSuccessful(FCSResponse response) {
				LocationGroupDao locationGroupDao = new LocationGroupDao(MenuListActivity.this);
				LocationGroup example = new LocationGroup();
				example.setId(sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
				// The saved group is looked up after the sync, so the active check uses freshly
				// downloaded data.
				LocationGroup daoLocationGroup = locationGroupDao.findOneByExample(example);

				// For an inactive group, the dialog's OK clears the saved group and location
				// choices and restarts at the group list in a new task. An active group goes on to
				// downloadMenus with the dialog still showing.
				if (!daoLocationGroup.isActive()) {
					progressDialog.dismiss();
					// Any type other than EVENT is shown as "venue".
					String locationGroupType = daoLocationGroup.getType() == LocationGroupType.EVENT ? "event" : "venue";
					DialogHelper.showOKAlert(MenuListActivity.this,
							getString(R.string.dlg_msg_inactive_location_group, locationGroupType),
							R.string.dialog_error_title, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
											Context.MODE_PRIVATE).edit();
									editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
									editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_ID");
									editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_NAME");
									editor.remove("com.garbevia.bestring.pref.LOCATION_ID");
									editor.apply();

									Intent intent = new Intent(MenuListActivity.this, LocationGroupListActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true); // So the next activity doesn't redirect immediately

									startActivity(intent);

									finish();
								}
							});
				} else {
					downloadMenus();
				}
			}

			@Override
			public void onDownloadError(FCSResponse response) {
				// On a server-side failure the message is logged, the dialog is dismissed and the
				// chain stops here.
				Log.e(TAG, "Server message: " + response.message);
				progressDialog.dismiss();

				DialogHelper.showOKAlert(MenuListActivity.this,
						R.string.dialog_msg_fetch_location_groups_error,
						R.string.dialog_title_fetch_location_groups_error);
			}

			@Override
			public void onDownloadError(VolleyError error) {
				// Network failure: the error is shown to the user through DialogHelper and the
				// chain stops.
				progressDialog.dismiss();

				DialogHelper.showVolleyError(MenuListActivity.this, error);
			}
		});
	}

	private void downloadMenus() {
		// Reuses the dialog from downloadLocationGroups and only changes its text.
		progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_menus));

		final SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		final long companyId = sharedPref.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
		// Read once and passed on, so downloadLocations and downloadUsers use the same ids as this
		// sync.
		final long locationGroupId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

		DownloadUtils.syncMenus(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
			@Override
			public void onDownloadSuccessful(FCSResponse response) {
				// The dialog stays open while the next step takes over.
				downloadLocations(companyId, locationGroupId);
			}

			@Override
			public void onDownloadError(FCSResponse response) {
				Log.e(TAG, "Server message: " + response.message);
				progressDialog.dismiss();

				DialogHelper.showOKAlert(MenuListActivity.this,
						R.string.dialog_msg_menus_fetch_error,
						R.string.dialog_title_fetch_location_groups_error);
			}

			@Override
			public void onDownloadError(VolleyError error) {
				Log.e(TAG, error.toString());

				progressDialog.dismiss();

				DialogHelper.showVolleyError(MenuListActivity.this, error);
			}
		});
	}

	private void downloadLocations(final long companyId, final long locationGroupId) {
		progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_locations));

		DownloadUtils.syncLocations(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
			@Override
			public void onDownloadSuccessful(FCSResponse response) {
				SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				// The location this screen shows; a missing key gives 0.
				long locationId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);

				boolean locationExists = false;

				LocationGroupDao locationGroupDao = new LocationGroupDao(MenuListActivity.this);
				LocationGroup locationGroup = new LocationGroup();
				locationGroup.setId(locationGroupId);
				locationGroup = locationGroupDao.findOneByExample(locationGroup);
				// Used only in the alert text: EVENT gives "event", anything else "venue".
				String locationGroupType = locationGroup.getType() == LocationGroupType.EVENT ? "event" : "venue";

				long userId = sharedPref.getLong("com.garbevia.bestring.pref.USER_ID", 0);

				LocationDao locationDao = new LocationDao(MenuListActivity.this);
				// With a saved user id above 0, only that user's locations count. Otherwise all
				// locations of the company and group are checked.
				List<Location> locations = userId > 0 ? locationDao.findByCompanyByLocationGroupByUserId(companyId, locationGroupId, userId)
						: locationDao.findByCompanyByLocationGroup(companyId, locationGroupId);

				// Stops at the first match; with an empty list, locationExists stays false.
				for (Location location : locations) {
					if (location.getId() == locationId) {
						locationExists = true;
						break;
					}
				}

				// If the location is gone, OK opens the location list with STAY_OPEN and finishes.
				// Otherwise the menus are reloaded from the local store and the chain goes on to
				// users.
				if (!locationExists) {
					progressDialog.dismiss();
					DialogHelper.showOKAlert(MenuListActivity.this,
							getString(R.string.dlg_msg_location_not_attached_to_location_group, locationGroupType),
							R.string.dialog_error_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MenuListActivity.this, LocationListActivity.class);
							intent.putExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", true);
							intent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true); // So the next activity doesn't redirect immediately
							setResult(RESULT_OK, intent);
							startActivity(intent);
							finish();
						}
					});
				} else {
					menus.clear();

					List<Menu> daoMenus = new MenuDao(MenuListActivity.this).findByLocationId(locationId);

					if (daoMenus != null) {
						menus.addAll(daoMenus);
						menuAdapter.notifyDataSetChanged();
					}

					// The dialog is still open; downloadUsers dismisses it.
					downloadUsers(companyId, locationGroupId);
				}
			}

			@Override
			public void onDownloadError(FCSResponse response) {
				Log.e(TAG, "Server message: " + response.message);
				progressDialog.dismiss();

				DialogHelper.showOKAlert(MenuListActivity.this,
						R.string.dialog_msg_locations_fetch_error,
						R.string.dialog_title_fetch_location_groups_error);
			}

			@Override
			public void onDownloadError(VolleyError error) {
				Log.e(TAG, error.toString());

				progressDialog.dismiss();

				DialogHelper.showVolleyError(MenuListActivity.this, error);
			}
		});
	}

	private void downloadUsers(final long companyId, long locationGroupId) {
		progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_users));

		DownloadUtils.syncUsers(this, companyId, locationGroupId, false, new DownloadUtils.DownloadListener() {
			@Override
			public void onDownloadSuccessful(FCSResponse response) {
				final SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

				UserDao userDao = new UserDao(MenuListActivity.this);
				User example = new User();
				// The saved user name and the company id together form the lookup example; a
				// missing name defaults to "".
				example.setUsername(sharedPref.getString("com.garbevia.bestring.pref.USER_NAME", ""));
				example.setCompanyId(companyId);
				User daoUser = userDao.findOneByExample(example);

				// If no user matches after the sync, OK sends the user to login in a new task with
				// RUN_REFRESH. Otherwise the chain ends here with the dialog dismissed.
				if (daoUser == null) {
					progressDialog.dismiss();
					DialogHelper.showOKAlert(MenuListActivity.this,
							R.string.dlg_msg_inactive_user,
							R.string.dialog_error_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MenuListActivity.this, UserLoginActivity.class);
							intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
					});
				} else {
					// Last step of a successful chain.
					progressDialog.dismiss();
				}
			}

			@Override
			public void onDownloadError(FCSResponse response) {
				Log.e(TAG, "Server message: " + response.message);
				progressDialog.dismiss();

				DialogHelper.showOKAlert(MenuListActivity.this,
						R.string.dialog_msg_users_fetch_error,
						R.string.dialog_title_fetch_location_groups_error);
			}

			@Override
			public void onDownloadError(VolleyError error) {
				Log.e(TAG, error.toString());

				progressDialog.dismiss();

				DialogHelper.showVolleyError(MenuListActivity.this, error);
			}
		});
	}
}
