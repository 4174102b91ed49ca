/*
 * Lists the open tabs of the current menu and applies staff actions to them: filter, create,
 * rename, delete, merge, discount, comp, void, spill, walk, print, close, or add the cart to a
 * tab. Local tabs are read and written through TabDao, while cloud tabs are fetched from the order
 * server, changed in memory and sent back with unlock=true, and CloudTabDao keeps their summaries
 * in step. allTabs holds everything loaded, filteredTabs backs the list adapter, and the
 * ListView's checked positions drive getSelectedTab and changeButtonsState. Card swipes arrive as
 * broadcasts, are validated, and either add the cart to the tab whose name matches the card or
 * create a tab carrying the payment. Most successful flows end by clearing the ShoppingCart and
 * finishing the activity.
 */
package com.garbevia.bestring.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.DisplayTabAdapter;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TabProductDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.ChooseTabActionDialog;
import com.garbevia.bestring.dialogs.CreateTabDialog;
import com.garbevia.bestring.dialogs.MergeTabsDialog;
import com.garbevia.bestring.dialogs.ProgressDialogFragment;
import com.garbevia.bestring.dialogs.RenameTabDialog;
import com.garbevia.bestring.dialogs.SelectPrintItemsDialog;
import com.garbevia.bestring.dialogs.TabDiscountDialog;
import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.CreditCardEntryType;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.listeners.CloudTabUnlockListener;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.models.cloudtabs.CloudTab;
import com.garbevia.bestring.models.cloudtabs.CloudTabItem;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabToCreate;
import com.garbevia.bestring.models.cloudtabs.CloudTabToUpdate;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.services.CloudTabService;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.EncryptedPaymentData;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.AddCloudTabResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.FullCloudTabContent;
import com.garbevia.bestring.webservices.responses.FullCloudTabResponse;
import com.garbevia.bestring.webservices.responses.FullCloudTabsResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.widgets.CheckableLinearLayout;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Results from the dialogs it opens come back through the listener methods below; for the
 * create-tab and admin-code dialogs, the fragment tag used in show() decides which flow handles
 * the result.
 */
public class TabsHomeActivity extends BaseActivity
		implements CreateTabDialog.CreateTabDialogListener, AdminCodeEntryDialog.AdminCodeEntryDialogListener,
		MergeTabsDialog.MergeTabsDialogListener, TabDiscountDialog.TabDiscountDialogListener,
		ChooseTabActionDialog.ChooseTabActionListener,
		SelectPrintItemsDialog.SelectPrintItemsListener, RenameTabDialog.RenameTabDialogListener {
	/**
	 * The create-tab tags serve two purposes: they name the dialog fragment, and
	 * onCreateTabPositiveClick reads them back to decide whether to attach the stored
	 * creditCardInfo, the stored emvSwipeData, or no payment.
	 */
	public static final String TAG_CREATE_TAB_DIALOG = "CreateTabDialog";
	public static final String TAG_CREATE_TAB_WALKER_NO_NAME = TAG_CREATE_TAB_DIALOG + "WalkerNoName";
	public static final String TAG_CREATE_TAB_MAGTEK_NO_NAME = TAG_CREATE_TAB_DIALOG + "MagtekNoName";
	private static final String TAG = TabsHomeActivity.class.getName();
	/**
	 * Each admin-code tag is matched in onAdminCodeEntered to pick the action. Delete and void use
	 * the manager code, while comp and spill use the admin code.
	 */
	private static final String ADMIN_CODE_DELETE_TAB_DIALOG = "AdminCodeDeleteTabDialog";
	private static final String ADMIN_CODE_COMP_TAB_DIALOG = "AdminCodeCompTabDialog";
	private static final String ADMIN_CODE_VOIDED_TAB_DIALOG = "AdminCodeVoidTabDialog";
	private static final String ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG = "AdminCodeSpillTabDialog";
	private static final String ADMIN_CODE_WALKED_TAB_DIALOG = "AdminCodeWalkedTabDialog";
	public static final String ARG_CLOSE_TABS = "close_tabs";
	/**
	 * Shared by the ShoppingCartActivity and CloudTabActivity launches, so onActivityResult
	 * handles both the same way.
	 */
	private static final int REQUEST_CODE_SHOPPING_CART = 1;
	@BindView(R.id.btn_add_cart_tab)
	Button btnAddCartTab;
	@BindView(R.id.btn_close_tab)
	Button btnCloseTab;
	@BindView(R.id.btn_create_tab)
	Button btnCreateTab;
	@BindView(R.id.btn_delete_tab)
	Button btnDeleteTab;
	@BindView(R.id.btn_merge_tabs)
	Button btnMergeTabs;
	@BindView(R.id.btn_print_tab)
	Button btnPrintTab;
	@BindView(R.id.btn_comp_tab)
	Button btnCompTab;
	@BindView(R.id.btn_void_tab)
	Button btnVoidTab;
	@BindView(R.id.btn_spill_tab)
	Button btnSpillTab;
	@BindView(R.id.btn_tab_discount)
	Button btnTabDiscount;
	@BindView(R.id.tab_list)
	ListView tabsListView;
	@BindView(R.id.tab_name_entry)
	TextView tabNameEntry;
	@BindView(R.id.last_four_entry)
	TextView lastFourEntry;
	/**
	 * Starts as the list returned by ShoppingCart.getShoppingCartItems in buildScreen and is
	 * fetched again in createTab and generateCloudTabToCreate. Every "add cart to tab" and kitchen
	 * or bar print reads from it.
	 */
	private List<ShoppingCartItem> shoppingCartItemList;
	/**
	 * Every local tab and, when cloud tabs are enabled, every cloud summary for the menu, sorted
	 * together. Searches filter from here, and getTabFromName matches swipes against it even when
	 * the visible list is filtered.
	 */
	private List<DisplayTab> allTabs;
	/**
	 * The list the adapter displays, so positions in the ListView index this list rather than
	 * allTabs. It is always refilled in place, never replaced, because the adapter keeps this
	 * reference.
	 */
	private List<DisplayTab> filteredTabs;
	/**
	 * Filled by onMergeTabsClick with the checked originals; the local merge in
	 * onMergeTabsPositiveClick walks this list, so the merge click must run before that callback.
	 */
	private List<DisplayTab> selectedDisplayTabs;
	/**
	 * Carries the tab chosen when an admin-code dialog opens to the callback that acts on it,
	 * because the dialog result itself carries no tab.
	 */
	private DisplayTab selectedTabForAdminCodeEntry;
	private DisplayTabAdapter displayTabAdapter;
	/**
	 * These two hold a validated card while CreateTabDialog asks for a name;
	 * onCreateTabPositiveClick attaches the one matching the dialog tag.
	 */
	private EmvSwipeData emvSwipeData;
	private CreditCardInfo creditCardInfo;
	/**
	 * True from the start of a magtek card check until an error dialog is dismissed, a cloud tab
	 * request fails or the tab name dialog is cancelled. Swipes that arrive meanwhile are dropped.
	 */
	private boolean processing;
	/**
	 * Shared by the comp, void, spill and walk flows: each caller shows it right before
	 * processOrder, which dismisses it on every outcome, so it must be set before processOrder
	 * runs.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Only an MSR result that carries a map is validated. A BAD_SWIPE result shows an error whose
	 * dismissal resets processing, and any other result is ignored.
	 */
	private BroadcastReceiver emvSwipeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (!processing) {
				BBDeviceController.CheckCardResult result =
						(BBDeviceController.CheckCardResult) intent.getSerializableExtra(
								"com.garbevia.tools.device.EMV_SWIPE_RESULT");
				Serializable data = intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA");
				Map<String, String> map = null;
				if (data != null) {
					try {
						// The generic cast is unchecked, so only a payload that is not a Map at
						// all throws here. In that case it is logged and map stays null, and the
						// MSR branch below is skipped.
						map = (Map<String, String>) data;
					} catch (ClassCastException e) {
						Log.e(TAG, "Unable to cast the C2X Walker answer", e);
					}
				}
				if (result == BBDeviceController.CheckCardResult.MSR && map != null) {
					EmvSwipeData swipeData = new EmvSwipeData(map);
					validateTracks(swipeData);
				} else if (result == BBDeviceController.CheckCardResult.BAD_SWIPE) {
					DialogHelper.showCreditCardErrorDialog(TabsHomeActivity.this,
							CreditCardValidationResult.BAD_SWIPE,
							ccErrorDialogDismissListener);
				}
			}
		}
	};
	/**
	 * Receives the packed track string and hands it to the String overload of validateTracks,
	 * which sets processing before anything else.
	 */
	private BroadcastReceiver magTekSwipeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (!processing) {
				String tracks = intent.getStringExtra("com.garbevia.tools.device.EXTRA_TRACKS");
				validateTracks(tracks);
			}
		}
	};
	/**
	 * Rebuilds the list whenever the cloud tab count broadcast arrives. The null checks cover a
	 * broadcast that arrives before buildScreen has bound the views and created allTabs.
	 */
	private BroadcastReceiver tabCountListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (tabsListView != null && allTabs != null) {
				refreshTabListView();
			}
		}
	};
	/**
	 * Attached to every card error dialog so that dismissing it lets the next swipe through.
	 */
	DialogInterface.OnClickListener ccErrorDialogDismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			processing = false;
		}
	};

	@Override
	protected int getActionBarMenuId() {
		return R.menu.app_bar_back_only;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_tabs_home;
	}

	@Override
	protected void buildScreen() {
		// Must run first, because everything below uses the bound views.
		ButterKnife.bind(this);
		filteredTabs = new ArrayList<>();
		allTabs = new ArrayList<>();
		// The adapter is backed by filteredTabs, so the lists change only through that list
		// followed by notifyDataSetChanged.
		displayTabAdapter = new DisplayTabAdapter(this, R.layout.item_tabs_home, filteredTabs);
		tabsListView.setAdapter(displayTabAdapter);
		tabsListView.setOnItemClickListener((parent, view, position, id) -> {
			TextView tabNameView = view.findViewById(R.id.tab_name);
			TextView tabDescription = view.findViewById(R.id.tab_description);
			ImageView cloudIcon = view.findViewById(R.id.cloud_tab_icon);
			// The row's checked state has already been toggled by the list when this runs. Text
			// turns white and the selected cloud icon is used when checked, otherwise black and
			// the plain icon, with locked or unlocked chosen from the tab.
			DisplayTab tab = filteredTabs.get(position);
			CheckableLinearLayout checkableLayout = (CheckableLinearLayout) view;
			if (checkableLayout.isChecked()) {
				tabNameView.setTextColor(getResources().getColor(android.R.color.white));
				tabDescription.setTextColor(getResources().getColor(android.R.color.white));
				if (tab.isLocked()) {
					cloudIcon.setImageResource(R.drawable.ic_cloud_tab_locked_selected);
				} else {
					cloudIcon.setImageResource(R.drawable.ic_cloud_tab_unlocked_selected);
				}
			} else {
				tabNameView.setTextColor(getResources().getColor(android.R.color.black));
				tabDescription.setTextColor(getResources().getColor(android.R.color.black));
				if (tab.isLocked()) {
					cloudIcon.setImageResource(R.drawable.ic_cloud_tab_locked);
				} else {
					cloudIcon.setImageResource(R.drawable.ic_cloud_tab_unlocked);
				}
			}
			// Mirrors the list's checked state into the model so the adapter draws the row
			// correctly after a later notifyDataSetChanged; changeButtonsState then reads the new
			// checked count.
			filteredTabs.get(position).setChecked(checkableLayout.isChecked());
			changeButtonsState();
		});
		tabsListView.setOnItemLongClickListener((parent, view, position, id) -> {
			// Only local tabs can be renamed. The dialog receives the name of every other visible
			// tab and the tab id; the rename comes back through onNewTabName.
			if (filteredTabs.get(position).isLocal()) {
				ArrayList<String> otherTabNames = new ArrayList<>();
				if (filteredTabs.size() > 0) {
					for (int i = 0; i < filteredTabs.size(); i++) {
						if (i != position) {
							otherTabNames.add(filteredTabs.get(i).getTabName());
						}
					}
				}
				RenameTabDialog.newInstance(filteredTabs.get(position).getId(), otherTabNames,
						filteredTabs.get(position).getTabName())
						.show(getFragmentManager(), "RenameTabDialog");
			}
			// Returning false leaves the long press unconsumed.
			return false;
		});
		shoppingCartItemList = ShoppingCart.getInstance().getShoppingCartItems();
		SharedPreferences sharedPref = getSharedPreferences(
				"com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
				Context.MODE_PRIVATE);
		// Defaults to 0 when no location was stored, in which case the lookup most likely finds
		// nothing and the subtitle stays unset.
		long locationId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_tabs_home);
			LocationDao locationDao = new LocationDao(this);
			Location filter = new Location();
			filter.setId(locationId);
			Location location = locationDao.findOneByExample(filter);
			if (location != null) {
				actionBar.setSubtitle(location.getName());
			}
		}
		// INVISIBLE hides the print button but keeps its space in the layout.
		if (!ReceiptPrinterManager.isPrinterConfigured(this)) {
			btnPrintTab.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume so that tabs changed in the cart or cloud tab
		// screens show fresh. Local tabs are looked up by menu and location, cloud summaries by
		// menu and location group.
		allTabs.clear();
		TabDao tabDao = new TabDao(this);
		allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
				ShoppingCart.getInstance().getMenu().getLocationId()));
		if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
			CloudTabDao cloudTabDao = new CloudTabDao(this);
			SharedPreferences sharedPref = getSharedPreferences(
					"com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
					Context.MODE_PRIVATE);
			allTabs.addAll(cloudTabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
					sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0)));
			// Sorting uses the natural order of DisplayTab and only happens when cloud tabs are
			// mixed in; local tabs alone stay in the order the DAO returned.
			Collections.sort(allTabs);
			// The count receiver is registered only when cloud tabs are enabled; onPause
			// unregisters under the same flag, and the two checks must stay in step because
			// unregistering a receiver that was never registered throws.
			ContextCompat.registerReceiver(this, tabCountListener,
					new IntentFilter("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT"),
					ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		filteredTabs.clear();
		filteredTabs.addAll(allTabs);
		displayTabAdapter.notifyDataSetChanged();
		changeButtonsState();
		// Card readers and both swipe receivers run only while this screen is in front and swipe
		// is an enabled credit tender; onPause stops them under the same condition.
		if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe()
				.isEnabled()) {
			FCSDeviceManager.refresh(false);
			FCSDeviceManager.startEmvSwipeReader();
			FCSDeviceManager.startCardReader();
			ContextCompat.registerReceiver(this, emvSwipeReceiver,
					new IntentFilter("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ"),
					ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, magTekSwipeReceiver,
					new IntentFilter("com.garbevia.tools.device.CREDIT_CARD_READ"),
					ContextCompat.RECEIVER_NOT_EXPORTED);
			// A connected EMV reader that fails the key check only produces a warning; its
			// receiver stays registered.
			if (EmvSwipeReader.isConnected() && !EmvSwipeReader.isValidKey()) {
				DialogHelper.showOKAlert(TabsHomeActivity.this,
						R.string.dlg_msg_device_has_wrong_keys, R.string.dialog_error_title);
			}
		}
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: receivers are unregistered and readers stopped before super.onPause.
		if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe()
				.isEnabled()) {
			unregisterReceiver(emvSwipeReceiver);
			unregisterReceiver(magTekSwipeReceiver);
			FCSDeviceManager.stopEMVReader();
			FCSDeviceManager.stopCardReader();
		}
		if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
			unregisterReceiver(tabCountListener);
		}
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_back) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the cart or cloud tab screen returns RESULT_OK with ARG_CLOSE_TABS set, this screen
		// finishes too. In every case from that request the flag that keeps the ACS lights on is
		// cleared, undoing what onCloseClick set.
		if (requestCode == REQUEST_CODE_SHOPPING_CART) {
			if (resultCode == RESULT_OK && data != null &&
					data.getBooleanExtra(ARG_CLOSE_TABS, false)) {
				FCSDeviceManager.setKeepACSLightsOn(false);
				finish();
			} else if (requestCode == REQUEST_CODE_SHOPPING_CART) {
				FCSDeviceManager.setKeepACSLightsOn(false);
			}
		} else {
			// For any other request code only local tabs are reloaded, and the filter is reset to
			// show them all.
			TabDao tabDao = new TabDao(this);
			allTabs.clear();
			allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
					ShoppingCart.getInstance().getMenu().getLocationId()));
			filteredTabs.clear();
			filteredTabs.addAll(allTabs);
			displayTabAdapter.notifyDataSetChanged();
		}
	}

	@OnClick(R.id.btn_search_tabs)
	void onSearchTabsClick() {
		// The name query is uppercased before a case-sensitive contains, and the last-four query
		// is used as typed. When both are filled a tab must match both. For example, "smith" plus
		// "1234" keeps a tab only if its name contains "SMITH" and "1234". With both fields empty
		// nothing changes.
		if (!tabNameEntry.getText().toString().isEmpty() &&
				!lastFourEntry.getText().toString().isEmpty()) {
			filteredTabs.clear();
			for (DisplayTab tab : allTabs) {
				if (tab.getTabName().contains(tabNameEntry.getText().toString().toUpperCase()) &&
						tab.getTabName().contains(lastFourEntry.getText().toString())) {
					filteredTabs.add(tab);
				}
			}
			displayTabAdapter.notifyDataSetChanged();
			hideSoftKeyboard();
			changeButtonsState();
		} else if (!tabNameEntry.getText().toString().isEmpty()) {
			filteredTabs.clear();
			for (DisplayTab tab : allTabs) {
				if (tab.getTabName().contains(tabNameEntry.getText().toString().toUpperCase())) {
					filteredTabs.add(tab);
				}
			}
			displayTabAdapter.notifyDataSetChanged();
			hideSoftKeyboard();
			changeButtonsState();
		} else if (!lastFourEntry.getText().toString().isEmpty()) {
			filteredTabs.clear();
			for (DisplayTab tab : allTabs) {
				if (tab.getTabName().contains(lastFourEntry.getText().toString())) {
					filteredTabs.add(tab);
				}
			}
			displayTabAdapter.notifyDataSetChanged();
			hideSoftKeyboard();
			changeButtonsState();
		}
	}

	@OnClick(R.id.btn_show_all_tabs)
	void onShowAllTabsClick() {
		// Clears both queries and restores the full list; changeButtonsState then re-reads the
		// checked count.
		tabNameEntry.setText("");
		lastFourEntry.setText("");
		filteredTabs.clear();
		filteredTabs.addAll(allTabs);
		displayTabAdapter.notifyDataSetChanged();
		hideSoftKeyboard();
		changeButtonsState();
	}

	@OnClick(R.id.btn_create_tab)
	void onCreateTabClick() {
		// The dialog receives every existing tab name, including cloud ones, from allTabs
		// regardless of the current filter. Its result arrives in onCreateTabPositiveClick with
		// TAG_CREATE_TAB_DIALOG, so no payment is attached.
		ArrayList<String> tabNames = new ArrayList<>();
		if (allTabs.size() > 0) {
			for (DisplayTab tab : allTabs) {
				tabNames.add(tab.getTabName());
			}
		}
		CreateTabDialog.newInstance(tabNames)
				.show(getFragmentManager(), TAG_CREATE_TAB_DIALOG);
	}

	@OnClick(R.id.btn_delete_tab)
	void onDeleteTabClick() {
		// The selected tab is stored before the code prompt; adminCodeDeleteTabPositiveClick acts
		// on it once the manager code is accepted.
		selectedTabForAdminCodeEntry = getSelectedTab();
		AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
				R.string.dlg_title_manager_code, getString(R.string.manager_code), this)
				.show(getFragmentManager(), ADMIN_CODE_DELETE_TAB_DIALOG);
	}

	@OnClick(R.id.btn_add_cart_tab)
	void onAddCartToTabClick() {
		DisplayTab selectedTab = getSelectedTab();
		// Local tabs get the cart saved directly; cloud tabs must first be downloaded, which
		// records them as locked, then updated on the server.
		if (getSelectedTab().isLocal()) {
			saveCartToTabAnExit(selectedTab);
		} else {
			downloadTabAndAddCart(selectedTab);
		}
	}

	@OnClick(R.id.btn_merge_tabs)
	void onMergeTabsClick() {
		// Checked positions index filteredTabs. The originals go to selectedDisplayTabs for the
		// later local merge, and copies go to the dialog, which returns the chosen destination to
		// onMergeTabsPositiveClick.
		SparseBooleanArray checkedList = tabsListView.getCheckedItemPositions();
		ArrayList<DisplayTab> checkedTabs = new ArrayList<>();
		selectedDisplayTabs = new ArrayList<>();
		for (int i = 0; i < checkedList.size(); i++) {
			if (checkedList.valueAt(i)) {
				selectedDisplayTabs.add(filteredTabs.get(checkedList.keyAt(i)));
				checkedTabs.add(filteredTabs.get(checkedList.keyAt(i)).copy());
			}
		}
		MergeTabsDialog.newInstance(checkedTabs).show(getFragmentManager(),
				"MergeTabsDialog");
	}

	@OnClick(R.id.btn_comp_tab)
	void onCompTabClick() {
		selectedTabForAdminCodeEntry = getSelectedTab();
		// Comp and spill prompt for the admin code; delete and void prompt for the manager code.
		AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(),
				R.string.dlg_title_admin_code, getString(R.string.admin_code), this)
				.show(getFragmentManager(), ADMIN_CODE_COMP_TAB_DIALOG);
	}

	@OnClick(R.id.btn_spill_tab)
	void onSpilledTabClick() {
		selectedTabForAdminCodeEntry = getSelectedTab();
		AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(),
				R.string.dlg_title_admin_code, getString(R.string.admin_code), this)
				.show(getFragmentManager(), ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG);
	}

	@OnClick(R.id.btn_void_tab)
	void onVoidedTabClick() {
		selectedTabForAdminCodeEntry = getSelectedTab();
		AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
				R.string.dlg_title_manager_code, getString(R.string.manager_code), this)
				.show(getFragmentManager(), ADMIN_CODE_VOIDED_TAB_DIALOG);
	}

	@OnClick(R.id.btn_tab_discount)
	void onTabDiscountClick() {
		// The result arrives in onTabDiscountPositiveClick with the percent entered.
		TabDiscountDialog.newInstance(getSelectedTab()).show(getFragmentManager(),
				"TabDiscountDialog");
	}

	@OnClick(R.id.btn_close_tab)
	void onCloseClick() {
		DisplayTab displayTab = getSelectedTab();
		// A local tab is loaded eagerly with its products and put into the cart before
		// ShoppingCartActivity opens.
		if (displayTab.isLocal()) {
			TabDao tabDao = new TabDao(this, FetchType.EAGER);
			Tab filterTab = new Tab();
			filterTab.setId(displayTab.getId());
			filterTab.setLocal(true);
			Tab tab = tabDao.findOneByExample(filterTab);
			ShoppingCart.getInstance().addTab(tab);
			Intent intent = new Intent(this, ShoppingCartActivity.class);
			FCSDeviceManager.setKeepACSLightsOn(true);
			startActivityForResult(intent, REQUEST_CODE_SHOPPING_CART);
		} else {
			// A cloud tab is downloaded with readOnly false, so it is recorded as locked, then
			// opened in CloudTabActivity. The callback dismisses the download's progress dialog
			// after starting the activity.
			downloadCloudTab(displayTab, (cloudTab, progress) -> {
				ShoppingCart.getInstance().addTab(cloudTab);
				Intent intent = new Intent(this, CloudTabActivity.class);
				FCSDeviceManager.setKeepACSLightsOn(true);
				startActivityForResult(intent, REQUEST_CODE_SHOPPING_CART);
				progress.dismiss();
			}, false);
		}
	}

	@OnClick(R.id.btn_print_tab)
	void onPrintTabClick() {
		DisplayTab displayTab = getSelectedTab();
		if (displayTab.isLocal()) {
			Tab tab = loadTab(displayTab);
			SelectPrintItemsDialog.newInstance(tab)
					.show(getFragmentManager(), "SelectPrintItemsDialog");
		} else {
			// Printing downloads with readOnly true, so the local summary is not marked locked.
			// The item selection comes back through printItems.
			downloadCloudTab(displayTab, (cloudTab, progress) -> {
				progress.dismiss();
				SelectPrintItemsDialog.newInstance(cloudTab)
						.show(getFragmentManager(), "SelectPrintItemsDialog");
			}, true);
		}
	}

	@Override
	public void onCreateTabPositiveClick(String tag, String inputTabName) {
		// With cloud tabs enabled, a CloudTabToCreate is built from the cart and posted; otherwise
		// a local Tab is saved and its items go to the kitchen or bar printers. The tag decides
		// whether the card stored by createTabWithPaymentAndExit becomes the tab's payment.
		if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
			CloudTabToCreate cloudTab = generateCloudTabToCreate();
			cloudTab.setName(inputTabName);
			if (TAG_CREATE_TAB_MAGTEK_NO_NAME.equals(tag)) {
				CloudTabPayment payment = new CloudTabPayment();
				SharedPreferences pref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
				// The payment id is the tab's generated id plus tablet id plus "-1". With tablet
				// 5, timestamp 900 and counter 41, the tab id is "5-900-41" and the payment id is
				// "5-900-41-5-1".
				payment.setOrderPaymentTabletGeneratedId(cloudTab.getTabletGeneratedId() +
						"-" + String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) +
						"-1");
				payment.setSendType(Order.SendType.REAL_TIME);
				payment.setType(TenderType.CREDIT_SWIPE);
				payment.setCreditCardInfo(creditCardInfo);
				payment.setAmount(cloudTab.getGrandTotal());
				payment.setAmountBeforeTip(cloudTab.getGrandTotal());
				cloudTab.setPayments(new ArrayList<>());
				// Card types other than the four listed leave the CASH icon set by
				// generateCloudTabToCreate.
				switch (payment.getCreditCardInfo().getType()) {
					case VISA:
						cloudTab.setIcon(CloudTabIcon.VISA);
						break;
					case MASTER_CARD:
						cloudTab.setIcon(CloudTabIcon.MASTER_CARD);
						break;
					case AMERICAN_EXPRESS:
						cloudTab.setIcon(CloudTabIcon.AMERICAN_EXPRESS);
						break;
					case DISCOVER:
						cloudTab.setIcon(CloudTabIcon.DISCOVER);
						break;
				}
				cloudTab.getPayments().add(payment);
			} else if (TAG_CREATE_TAB_WALKER_NO_NAME.equals(tag)) {
				CloudTabPayment payment = new CloudTabPayment();
				SharedPreferences pref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
				payment.setOrderPaymentTabletGeneratedId(cloudTab.getTabletGeneratedId() + "-" +
						String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) + "-1");
				payment.setSendType(Order.SendType.REAL_TIME);
				payment.setType(TenderType.CREDIT_SWIPE);
				payment.setEmvSwipeData(emvSwipeData);
				payment.setAmount(cloudTab.getGrandTotal());
				payment.setAmountBeforeTip(cloudTab.getGrandTotal());
				cloudTab.setPayments(new ArrayList<>());
				cloudTab.getPayments().add(payment);
				switch (payment.getEmvSwipeData().getType()) {
					case VISA:
						cloudTab.setIcon(CloudTabIcon.VISA);
						break;
					case MASTER_CARD:
						cloudTab.setIcon(CloudTabIcon.MASTER_CARD);
						break;
					case AMERICAN_EXPRESS:
						cloudTab.setIcon(CloudTabIcon.AMERICAN_EXPRESS);
						break;
					case DISCOVER:
						cloudTab.setIcon(CloudTabIcon.DISCOVER);
						break;
				}
			}
			sendNewCloudTab(cloudTab);
		} else {
			// createTab copies the current cart lines into the new tab, so the cart must still
			// hold the items at this point.
			Tab tab = createTab();
			tab.setName(inputTabName);
			if (TAG_CREATE_TAB_MAGTEK_NO_NAME.equals(tag)) {
				tab.setMagtekPayment(creditCardInfo);
			} else if (TAG_CREATE_TAB_WALKER_NO_NAME.equals(tag)) {
				tab.setEmvPayment(emvSwipeData);
			}
			TabDao tabDao = new TabDao(this);
			tabDao.save(tab);
			// Saving happens before printing; if the cart is empty the activity finishes straight
			// away.
			printKitchenAndBarNewItems(tab);
		}
	}

	@Override
	public void onCreateTabCancelled() {
		// A swipe that waited for its tab name is dropped; the next one is handled again.
		processing = false;
	}

	@Override
	public void onNewTabName(long id, String name) {
		// The tab is loaded eagerly so that update writes back the full record with only the name
		// changed.
		Tab filter = new Tab();
		filter.setId(id);
		TabDao dao = new TabDao(this, FetchType.EAGER);
		Tab tab = dao.findOneByExample(filter);
		tab.setName(name);
		dao.update(tab);
		// Choices are cleared before reloading because the checked positions would otherwise point
		// at rows in the new list order.
		tabsListView.clearChoices();
		tabsListView.requestLayout();
		allTabs.clear();
		allTabs.addAll(dao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
				ShoppingCart.getInstance().getMenu().getLocationId()));
		addCloudTabsWhenEnabled();
		filteredTabs.clear();
		filteredTabs.addAll(allTabs);
		displayTabAdapter.notifyDataSetChanged();
		changeButtonsState();
	}

	@Override
	public void onAdminCodeEntered(DialogFragment dialogFragment) {
		// Only the tag tells the flows apart; a dialog shown under any other tag is ignored.
		String tag = dialogFragment.getTag();
		if (tag.equals(ADMIN_CODE_DELETE_TAB_DIALOG)) {
			adminCodeDeleteTabPositiveClick();
		} else if (tag.equals(ADMIN_CODE_COMP_TAB_DIALOG) ||
				tag.equals(ADMIN_CODE_VOIDED_TAB_DIALOG) ||
				tag.equals(ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG) ||
				tag.equals(ADMIN_CODE_WALKED_TAB_DIALOG)) {
			adminCodeTabPositiveClick(tag);
		}
	}

	private void adminCodeDeleteTabPositiveClick() {
		DisplayTab displayTab = selectedTabForAdminCodeEntry;
		// A local tab is deleted at once and removed from both lists. A cloud tab is deleted on
		// the server, and on success the activity finishes instead of updating the list.
		if (displayTab.isLocal()) {
			TabDao tabDao = new TabDao(this);
			Tab filter = new Tab();
			filter.setId(displayTab.getId());
			tabDao.delete(filter);
			// The row is unchecked while the tab is still in the adapter, because getPosition
			// needs it present.
			tabsListView.setItemChecked(displayTabAdapter.getPosition(displayTab), false);
			displayTabAdapter.remove(displayTab);
			allTabs.remove(displayTab);
			displayTabAdapter.notifyDataSetChanged();
			changeButtonsState();
		} else {
			sendCloudTabToDelete(displayTab);
		}
	}

	private void adminCodeTabPositiveClick(final String adminCodeTab) {
		// Spill and walk share one code prompt; ChooseTabActionDialog then calls onSpillSelected
		// or onWalkedSelected.
		if (adminCodeTab.equals(ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG)) {
			ChooseTabActionDialog.newInstance().show(getFragmentManager(),
					"ChooseTabActionDialog");
		} else {
			// Any tag other than comp that reaches here, such as void, becomes VOIDED.
			TabStatus tabStatus =
					adminCodeTab.equals(ADMIN_CODE_COMP_TAB_DIALOG) ? TabStatus.COMPLEMENTARY :
							TabStatus.VOIDED;
			DisplayTab displayTab = selectedTabForAdminCodeEntry;
			if (displayTab.isLocal()) {
				TabDao tabDao = new TabDao(this, FetchType.EAGER);
				Tab filter = new Tab();
				filter.setId(displayTab.getId());
				Tab tab = tabDao.findOneByExample(filter);
				tab.setStatus(tabStatus);
				// The local flow passes true to changeTabProductsStatus, the cloud flow in
				// downloadTabAndApplyStatus passes false.
				tab.changeTabProductsStatus(true);
				progressDialog =
						DialogHelper.showProgressDialog(TabsHomeActivity.this,
								getString(R.string.dlg_msg_processing_order));
				// The tab is closed by processing it as a batched order; processOrder deletes it
				// locally only when the order is processed or batched.
				processOrder(displayTab, tab, createOrderFromTab(tab));
			} else {
				downloadTabAndApplyStatus(displayTab, tabStatus);
			}
		}
	}

	@Override
	public void onMergeTabsPositiveClick(ArrayList<DisplayTab> tabs, DisplayTab destinationTab) {
		// hasCloudTabs becomes true when cloud tabs are enabled and either the destination or any
		// tab the dialog returned is a cloud tab; otherwise the whole merge runs against the local
		// database.
		boolean hasCloudTabs = false;
		if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
			if (!destinationTab.isLocal()) {
				hasCloudTabs = true;
			} else {
				for (DisplayTab displayTab : tabs) {
					if (!displayTab.isLocal()) {
						hasCloudTabs = true;
						break;
					}
				}
			}
		}
		// The local merge walks selectedDisplayTabs from onMergeTabsClick and skips the
		// destination by id. Every other tab is deleted after its products, if any, have been
		// added to the destination.
		if (!hasCloudTabs) {
			TabDao tabDao = new TabDao(this, FetchType.EAGER);
			Tab filter = new Tab();
			filter.setId(destinationTab.getId());
			Tab destination = tabDao.findOneByExample(filter);
			for (DisplayTab displayTab : selectedDisplayTabs) {
				tabsListView.setItemChecked(displayTabAdapter.getPosition(displayTab), false);
				if (destination.getId() != displayTab.getId()) {
					Tab tabToDelete = new Tab();
					tabToDelete.setId(displayTab.getId());
					Tab tabToMerge = tabToDelete;
					// A tab with no items is deleted through an id-only filter without loading it.
					if (displayTab.getTotalItemsCount() != 0) {
						tabToMerge = tabDao.findOneByExample(tabToDelete);
						destination.addTabItemsToTab(tabToMerge.getTabProducts());
					}
					tabDao.delete(tabToMerge);
				}
			}
			// The destination row is updated first and its products saved after, so products moved
			// from the deleted tabs are stored against it.
			tabDao.update(destination);
			saveAndUpdateTabProducts(destination);
			allTabs.clear();
			allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
					ShoppingCart.getInstance().getMenu().getLocationId()));
			addCloudTabsWhenEnabled();
			filteredTabs.clear();
			filteredTabs.addAll(allTabs);
			displayTabAdapter.notifyDataSetChanged();
			tabsListView.clearChoices();
			tabsListView.requestLayout();
			changeButtonsState();
		} else {
			// Any cloud tab means the tabs must be downloaded and merged through the server.
			getDestinationTabForMerge(tabs, destinationTab);
		}
	}

	@Override
	public void onTabDiscountPositiveClick(DisplayTab tabToApplyDiscount, double discountPercent) {
		// The discount applies only to products still at REGULAR_PRICE, which keeps a product from
		// being discounted twice. Each product gets an OrderItemDiscount recording the percent and
		// the amount removed.
		if (tabToApplyDiscount.isLocal()) {
			Tab tab = loadTab(tabToApplyDiscount);
			tab.setStatus(TabStatus.DISCOUNTED);
			for (TabProduct tabProduct : tab.getTabProducts()) {
				if (tabProduct.getStatus() == ProductStatus.REGULAR_PRICE) {
					BigDecimal originalPrice = tabProduct.getTotalPrice();
					tabProduct.setStatus(ProductStatus.DISCOUNTED);
					// The discount is taken off the unit price. With a unit price of 10 and 15
					// percent, discountByOne is 1.5 and the new unit price is 8.5.
					BigDecimal discountByOne = tabProduct.getUnitPrice()
							.multiply(BigDecimal.valueOf(discountPercent / 100));
					tabProduct.setUnitPrice(tabProduct.getUnitPrice().subtract(discountByOne));
					OrderItemDiscount orderItemDiscount = new OrderItemDiscount();
					orderItemDiscount.setType(DiscountType.TAB_DISCOUNTED);
					// The amount recorded is the drop in getTotalPrice measured before and after
					// the unit price change, not the per-unit discount.
					BigDecimal discountAdded = originalPrice.subtract(tabProduct.getTotalPrice());
					orderItemDiscount.setAmount(discountAdded);
					orderItemDiscount.setPercentage(BigDecimal.valueOf(discountPercent));
					orderItemDiscount.setAmountRedeemed(discountAdded);
					orderItemDiscount.setSequence(1);
					tabProduct.getDiscounts().add(orderItemDiscount);
				}
			}
			TabDao tabDao = new TabDao(this);
			tabDao.update(tab);
			saveAndUpdateTabProducts(tab);
			// The row is unchecked and the display model updated in place with the new total and
			// status, instead of reloading from the database.
			int position = displayTabAdapter.getPosition(tabToApplyDiscount);
			tabsListView.setItemChecked(position, false);
			tabToApplyDiscount.setChecked(false);
			tabToApplyDiscount.setGrandTotal(tab.getGrandTotal());
			tabToApplyDiscount.setStatus(TabStatus.DISCOUNTED);
			changeButtonsState();
			displayTabAdapter.notifyDataSetChanged();
		} else {
			downloadTabAndApplyDiscount(tabToApplyDiscount, discountPercent);
		}
	}

	@Override
	public void onSpillSelected() {
		DisplayTab displayTab = selectedTabForAdminCodeEntry;
		if (displayTab.isLocal()) {
			Tab tab = loadTab(displayTab);
			tab.setStatus(TabStatus.SPILLED);
			tab.changeTabProductsStatus(true);
			progressDialog =
					DialogHelper.showProgressDialog(TabsHomeActivity.this,
							getString(R.string.dlg_msg_processing_order));
			processOrder(displayTab, tab, createOrderFromTab(tab));
		} else {
			downloadTabAndApplyStatus(displayTab, TabStatus.SPILLED);
		}
	}

	@Override
	public void onWalkedSelected() {
		DisplayTab displayTab = selectedTabForAdminCodeEntry;
		if (displayTab.isLocal()) {
			Tab tab = loadTab(displayTab);
			tab.setStatus(TabStatus.WALKED);
			tab.changeTabProductsStatus(true);
			progressDialog =
					DialogHelper.showProgressDialog(TabsHomeActivity.this,
							getString(R.string.dlg_msg_processing_order));
			processOrder(displayTab, tab, createOrderFromTab(tab));
		} else {
			downloadTabAndApplyStatus(displayTab, TabStatus.WALKED);
		}
	}

	@Override
	public void printItems(Tab tab, List<ShoppingCartItem> selectedItems) {
		printNewTabItems(tab, selectedItems);
	}

	private void changeButtonsState() {
		// The button rules follow the checked count. With none checked only create is enabled.
		// With one checked, delete is enabled, add-to-tab depends on the cart having items, the
		// rest need a tab with items, and discount also needs REGULAR_PRICE status. With more than
		// one checked only merge is enabled.
		int count = tabsListView.getCheckedItemCount();
		if (count == 0) {
			btnCloseTab.setEnabled(false);
			btnPrintTab.setEnabled(false);
			btnVoidTab.setEnabled(false);
			btnSpillTab.setEnabled(false);
			btnTabDiscount.setEnabled(false);
			btnDeleteTab.setEnabled(false);
			btnCompTab.setEnabled(false);
			btnMergeTabs.setEnabled(false);
			btnAddCartTab.setEnabled(false);
			btnCreateTab.setEnabled(true);
		} else if (count == 1) {
			btnDeleteTab.setEnabled(true);
			btnCreateTab.setEnabled(false);
			btnMergeTabs.setEnabled(false);
			btnAddCartTab.setEnabled(shoppingCartItemList.size() > 0);
			DisplayTab tab = getSelectedTab();
			if (tab.getTotalItemsCount() == 0) {
				btnCloseTab.setEnabled(false);
				btnPrintTab.setEnabled(false);
				btnVoidTab.setEnabled(false);
				btnSpillTab.setEnabled(false);
				btnTabDiscount.setEnabled(false);
				btnCompTab.setEnabled(false);
			} else {
				btnCloseTab.setEnabled(true);
				btnCompTab.setEnabled(true);
				btnPrintTab.setEnabled(true);
				btnVoidTab.setEnabled(true);
				btnSpillTab.setEnabled(true);
				if (tab.getStatus() == TabStatus.REGULAR_PRICE) {
					btnTabDiscount.setEnabled(true);
				} else {
					btnTabDiscount.setEnabled(false);
				}
			}
		} else if (count > 1) {
			btnCloseTab.setEnabled(false);
			btnPrintTab.setEnabled(false);
			btnVoidTab.setEnabled(false);
			btnSpillTab.setEnabled(false);
			btnTabDiscount.setEnabled(false);
			btnDeleteTab.setEnabled(false);
			btnCompTab.setEnabled(false);
			btnCreateTab.setEnabled(false);
			btnAddCartTab.setEnabled(false);
			btnMergeTabs.setEnabled(true);
		}
	}

	public void saveAndUpdateTabProducts(Tab tab) {
		TabProductDao productDao = new TabProductDao(this);
		for (TabProduct product : tab.getTabProducts()) {
			// An id of 0 means the product has not been stored yet, as with items just moved in by
			// a merge or added from the cart, so it is saved rather than updated.
			if (product.getId() != 0) {
				productDao.update(product);
			} else {
				productDao.save(product);
			}
		}
	}

	private DisplayTab getSelectedTab() {
		// Returns the first checked position, in ascending position order, and falls back to
		// position 0 when nothing is checked. It reads from the adapter, so the position indexes
		// filteredTabs.
		SparseBooleanArray checkedList = tabsListView.getCheckedItemPositions();
		int selectedPosition = 0;
		for (int i = 0; i < checkedList.size(); i++) {
			if (checkedList.valueAt(i)) {
				selectedPosition = checkedList.keyAt(i);
				break;
			}
		}
		return (DisplayTab) tabsListView.getAdapter().getItem(selectedPosition);
	}

	private Order createOrderFromTab(Tab tab) {
		SharedPreferences pref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
				Context.MODE_PRIVATE);
		Order order = new Order();
		// The order id is tablet id, stored timestamp and counter, and the counter is advanced for
		// the next id. With tablet 5, timestamp 900 and counter 41 the id is "5-900-41" and 42 is
		// stored. apply updates the in-memory value at once, so the next read sees 42.
		long newCounter = pref.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0);
		order.setOrderId(String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) + "-" +
				String.valueOf(pref.getLong("com.garbevia.bestring.pref.TIMESTAMP", 0)) +
				"-" + String.valueOf(newCounter));
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", newCounter + 1);
		editor.apply();
		order.setMenuId(ShoppingCart.getInstance().getMenu().getId());
		order.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
		order.setLocationGroupId(pref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
		order.setUserId(pref.getLong("com.garbevia.bestring.pref.USER_ID", 0));
		order.setUsername(pref.getString("com.garbevia.bestring.pref.USER_NAME", ""));
		order.setCurrency(ShoppingCart.getInstance().getShoppingCartCurrency());
		order.setTimestamp(Calendar.getInstance().getTimeInMillis());
		order.setIsTab(true);
		order.setTab(tab);
		order.setGrandTotal(tab.getGrandTotal());
		// With no variable charges applied here, the grand total before variable charges equals
		// the tab's grand total.
		order.setGrandTotalBeforeVariableCharges(order.getGrandTotal());
		order.setTaxesTotal(tab.getTaxesTotal());
		order.setSubtotal(tab.getItemsTotal());
		order.setItemsFromTab(tab.getTabProducts());
		order.setTabletId(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
		return order;
	}

	private void processOrder(final DisplayTab displayTabToProcess,
			final Tab tabToProcess, final Order order) {
		// The order is sent as a BATCH, and the result is handled on the main thread because the
		// lists and dialogs are touched.
		OrderManager orderManager = new OrderManager(this);
		orderManager.processOrder(this, order, OrderSendingType.BATCH)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> {
					// Only a processed or batched result removes the tab locally. Any other
					// result, or an error, keeps the tab and shows the not-batched alert, and
					// progressDialog is dismissed in every branch.
					if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED ||
							result.getType() == ProcessOrderResultType.RESPONSE_ORDER_BATCHED) {
						TabDao tabDao = new TabDao(TabsHomeActivity.this);
						tabDao.delete(tabToProcess);
						tabsListView.setItemChecked(displayTabAdapter.getPosition(displayTabToProcess), false);
						displayTabAdapter.remove(displayTabToProcess);
						allTabs.remove(displayTabToProcess);
						displayTabAdapter.notifyDataSetChanged();
						changeButtonsState();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						DialogHelper.showOKAlert(TabsHomeActivity.this,
								R.string.dlg_msg_order_not_batched,
								R.string.dlg_title_order_not_batched);
					}
				}, e -> {
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.e(TAG, "Error saving Batched Order to database", e);
					progressDialog.dismiss();
					DialogHelper.showOKAlert(TabsHomeActivity.this,
							R.string.dlg_msg_order_not_batched,
							R.string.dlg_title_order_not_batched);
				});
	}

	private void printKitchenAndBarNewItems(Tab tab) {
		// Only the current cart lines are printed, as the items just added. With an empty cart
		// there is nothing new, so the cart is cleared and the activity finishes.
		if (shoppingCartItemList.size() > 0) {
			Order order = createOrderFromList(tab, shoppingCartItemList);
			printKitchenBarReceipts(order);
		} else {
			ShoppingCart.getInstance().clear();
			finish();
		}
	}

	protected void printKitchenBarReceipts(final Order order) {
		// With neither a kitchen nor a bar printer configured, printing is skipped and the screen
		// closes as after a successful print.
		if (ReceiptPrinterManager.isKitchenPrinterConfigured(this) ||
				ReceiptPrinterManager.isBarPrinterConfigured(this)) {
			printKitchenBarReceipts(order, true, true);
		} else {
			ShoppingCart.getInstance().clear();
			finish();
		}
	}

	protected void printKitchenBarReceipts(final Order order, boolean printKitchenReceipt,
			boolean printBarReceipt) {
		// The progress fragment is dismissed first in both the result and error paths.
		final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(
				getString(R.string.dlg_msg_printing_kitchen_bar_receipts));
		progress.show(getFragmentManager(), "KitchenBarProgressDialogFragment");
		Observable<ProcessPrintingJobResult> kitchenAndBarPrintingObservable =
				ReceiptPrinterManager.printKitchenAndBarItems(this, order,
						printKitchenReceipt, printBarReceipt, false);
		// Printing is subscribed on the AsyncTask thread pool and observed on the main thread.
		kitchenAndBarPrintingObservable.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> {
					progress.dismiss();
					if (result.getType() == PrintingJobResult.SUCCESS) {
						ShoppingCart.getInstance().clear();
						finish();
					} else {
						// Retry sends only the failed parts again. If the kitchen print succeeded
						// and the bar print failed, the retry runs with (false, true), so the
						// kitchen ticket is not repeated. Cancel clears the cart and finishes
						// anyway.
						DialogHelper.showPrinterErrorDialog(TabsHomeActivity.this, result,
								(dialog, which) -> printKitchenBarReceipts(order,
										result.isPrintKitchenFailed(), result.isPrintBarFailed()),
								(dialogInterface, which) -> {
									ShoppingCart.getInstance().clear();
									finish();
								});
					}
				}, e -> {
					progress.dismiss();
					// On an exception nothing says which part failed, so the retry reuses the
					// flags of this attempt.
					DialogHelper.showPrinterErrorDialog(TabsHomeActivity.this,
							new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN,
									e.getMessage()),
							(dialog, which) -> printKitchenBarReceipts(order, printKitchenReceipt,
									printBarReceipt),
							(dialogInterface, which) -> {
								ShoppingCart.getInstance().clear();
								finish();
							});
					Log.e(TAG, "Unable to print", e);
				});
	}

	private void printNewTabItems(final Tab tab, final List<ShoppingCartItem> selectedItems) {
		// This local progressDialog is separate from the field, which may still be set by an admin
		// flow.
		final ProgressDialog progressDialog = DialogHelper
				.showProgressDialog(this, getString(R.string.dlg_msg_printing));
		Observable<ProcessPrintingJobResult> printObservable =
				ReceiptPrinterManager.printItems(this,
						createOrderFromList(tab, selectedItems),
						ShoppingCart.getInstance().getMenu().getReceiptOptions());
		// A retry rebuilds the whole job from the same tab and items; skipping clears the cart and
		// finishes.
		printObservable.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> {
					progressDialog.dismiss();
					if (result.getType() == PrintingJobResult.SUCCESS) {
						ShoppingCart.getInstance().clear();
						finish();
					} else {
						DialogHelper
								.showPrinterErrorDialog(TabsHomeActivity.this, result,
										(dialogInterface, which) -> printNewTabItems(tab,
												selectedItems),
										(dialogInterface, which) -> {
											ShoppingCart.getInstance().clear();
											finish();
										});
					}
				}, e -> {
					progressDialog.dismiss();
					DialogHelper
							.showPrinterErrorDialog(TabsHomeActivity.this,
									new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN,
											e.getMessage()),
									(dialogInterface, which) -> printNewTabItems(tab, selectedItems),
									(dialogInterface, which) -> {
										ShoppingCart.getInstance().clear();
										finish();
									});
					Log.e(TAG, "Unable to print", e);
				});
	}

	private Order createOrderFromList(Tab tab, List<ShoppingCartItem> selectedItems) {
		SharedPreferences pref =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		Menu menu = ShoppingCart.getInstance().getMenu();
		Order order = new Order();
		order.setTimestamp(Calendar.getInstance().getTimeInMillis());
		order.setMenuId(menu.getId());
		order.setCurrency(ShoppingCart.getInstance().getShoppingCartCurrency());
		order.setLocationId(menu.getLocationId());
		order.setLocationGroupId(pref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
		order.setIsTab(true);
		order.setTab(tab);
		// The items counter is the number of cart lines, not the sum of their quantities. Totals
		// cover only the given items, not the whole tab.
		order.setItemsCounter(selectedItems.size());
		order.setTaxesTotal(getTaxesTotal(selectedItems));
		order.setSubtotal(getItemsTotal(selectedItems));
		order.setOrderTotal(getOrderTotal(selectedItems));
		order.setGrandTotal(order.getOrderTotal());
		order.setItemsFromShoppingCart(selectedItems);
		order.setUserId(pref.getLong("com.garbevia.bestring.pref.USER_ID", 0));
		order.setUsername(pref.getString("com.garbevia.bestring.pref.USER_NAME", ""));
		order.setTabletId(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
		return order;
	}

	/**
	 * Handles a magtek swipe. processing is set first so further swipes are ignored until an error
	 * or a cancel ends this one, or the screen moves on.
	 */
	private void validateTracks(String packedTracks) {
		processing = true;
		// The packed tracks are parsed into encrypted fields, and the status reports whether the
		// swipe can be used.
		EncryptedPaymentData encryptedPaymentData = new EncryptedPaymentData(this, packedTracks);
		if (encryptedPaymentData.getStatus() == CreditCardValidationResult.VALID) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
					Context.MODE_PRIVATE);
			long locationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
			CreditCard card =
					CreditCardUtils.findCreditCard(this, locationGroupId, encryptedPaymentData);
			// A card that is not found passes; only a card already recorded as DECLINED for this
			// location group is refused.
			if (card != null && card.getStatus() == CreditCardStatus.DECLINED) {
				DialogHelper.showCreditCardErrorDialog(this, CreditCardValidationResult.DECLINED,
						ccErrorDialogDismissListener);
			} else {
				CreditCardInfo creditCardInfo = new CreditCardInfo();
				creditCardInfo.setCardholderName(encryptedPaymentData.getEncryptedCardHolderName());
				creditCardInfo.setType(encryptedPaymentData.getCardType());
				creditCardInfo.setNumber(encryptedPaymentData.getEncryptedNumber());
				creditCardInfo.setFirstSix(encryptedPaymentData.getFirstSix());
				creditCardInfo.setLastFour(encryptedPaymentData.getLastFour());
				creditCardInfo
						.setEncryptedExpirationMonth(encryptedPaymentData
								.getEncryptedExpirationMonth());
				creditCardInfo.setEncryptedExpirationYear(encryptedPaymentData
						.getEncryptedExpirationYear());
				creditCardInfo.setTrack1(encryptedPaymentData.getEncryptedTrack1());
				creditCardInfo.setTrack2(encryptedPaymentData.getEncryptedTrack2());
				creditCardInfo.setTrack3(encryptedPaymentData.getEncryptedTrack3());
				creditCardInfo.setRawData(encryptedPaymentData.getEncryptedRawCardData());
				creditCardInfo.setEntryType(CreditCardEntryType.CREDIT_SWIPE_UNENCRYPTED_HEAD);
				// The tab name derived from the card is matched without regard to case against
				// every loaded tab.
				DisplayTab tab = getTabFromName(creditCardInfo.getTabName(this));

				if (tab != null) {
					if (tab.isLocal()) {
						// The card is set on the display model, and saveCartToTabAnExit copies it
						// into the stored tab only when that tab has no such payment yet.
						tab.setMagtekPayment(creditCardInfo);
						saveCartToTabAnExit(tab);
					} else {
						// A matching cloud tab receives the cart items, but the card is not
						// attached to it.
						downloadTabAndAddCart(tab);
					}
				} else {
					// No matching tab exists, so a new one is created with this card as its
					// payment.
					createTabWithPaymentAndExit(creditCardInfo);
				}
			}
		} else {
			DialogHelper.showCreditCardErrorDialog(this, encryptedPaymentData.getStatus(),
					ccErrorDialogDismissListener);
		}
	}

	private void validateTracks(EmvSwipeData swipeData) {
		// The EMV overload does not set processing; only the string overload does.
		CreditCardValidationResult result = CreditCardUtils.validateWalkerC2XData(swipeData);
		if (result == CreditCardValidationResult.VALID) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
					Context.MODE_PRIVATE);
			long locationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
			CreditCard card = CreditCardUtils.findCreditCard(this, locationGroupId, swipeData);
			if (card != null && card.getStatus() == CreditCardStatus.DECLINED) {
				DialogHelper.showCreditCardErrorDialog(this, CreditCardValidationResult.DECLINED,
						ccErrorDialogDismissListener);
			} else {
				// The same matching and branching as the track-string overload, using the EMV
				// payment fields.
				DisplayTab tab = getTabFromName(swipeData.getTabName());
				if (tab != null) {
					if (tab.isLocal()) {
						tab.setEmvPayment(swipeData);
						saveCartToTabAnExit(tab);
					} else {
						downloadTabAndAddCart(tab);
					}
				} else {
					createTabWithPaymentAndExit(swipeData);
				}
			}
		} else {
			DialogHelper
					.showCreditCardErrorDialog(this, result, ccErrorDialogDismissListener);
		}
	}

	private void saveCartToTabAnExit(DisplayTab tab) {
		Tab newTab = loadTab(tab);
		// The swipe's payment is copied only when the stored tab has no payment of that kind. The
		// track-string payment is checked first, so the EMV one is considered only when the first
		// condition fails.
		if (tab.getMagtekPayment() != null && newTab.getMagtekPayment() == null) {
			newTab.setMagtekPayment(tab.getMagtekPayment());
		} else if (tab.getEmvPayment() != null && newTab.getEmvPayment() == null) {
			newTab.setEmvPayment(tab.getEmvPayment());
		}
		// The cart lines are merged into the loaded tab, then the tab row and each product are
		// written, and the new items go to the printers.
		newTab.addCurrentShoppingCartItemsToTab(shoppingCartItemList);
		TabDao tabDao = new TabDao(this);
		tabDao.update(newTab);
		saveAndUpdateTabProducts(newTab);
		printKitchenAndBarNewItems(newTab);
	}

	private Tab createTab() {
		Tab tab = new Tab();
		// The cart list is fetched again so the tab reflects the cart at creation time. Status,
		// quantity, unit price, discounts and adding timestamps are copied per line.
		shoppingCartItemList = ShoppingCart.getInstance().getShoppingCartItems();
		List<TabProduct> tabProducts = new ArrayList<>();
		for (ShoppingCartItem scItem : shoppingCartItemList) {
			TabProduct tabProduct = new TabProduct();
			tabProduct.setStatus(scItem.getStatus());
			tabProduct.setProduct(scItem.getProduct());
			tabProduct.setQuantity(scItem.getQuantity());
			tabProduct.setUnitPrice(scItem.getUnitPrice());
			tabProduct.getDiscounts().addAll(scItem.getDiscounts());
			tabProduct.setAddingTimestamps(scItem.getAddingTimestamps());
			tabProducts.add(tabProduct);
		}
		tab.setTabProducts(tabProducts);
		tab.setMenuId(ShoppingCart.getInstance().getMenu().getId());
		tab.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
		tab.setServiceFeeTaxRate(ShoppingCart.getInstance().getMenu().getServiceFeeTaxRate());
		tab.setOpenTimestamp(Calendar.getInstance().getTimeInMillis());
		return tab;
	}

	private CloudTabToCreate generateCloudTabToCreate() {
		SharedPreferences pref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
				Context.MODE_PRIVATE);
		CloudTabToCreate cloudTab = new CloudTabToCreate();
		// The generated id and counter step are the same as in createOrderFromTab, so tabs and
		// orders share one counter.
		long newCounter = pref.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0);
		cloudTab.setTabletGeneratedId(
				String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) + "-" +
						String.valueOf(pref.getLong("com.garbevia.bestring.pref.TIMESTAMP", 0)) +
						"-" + String.valueOf(newCounter));
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", newCounter + 1);
		editor.apply();
		cloudTab.setTabletId(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
		cloudTab.setOrderNote(ShoppingCart.getInstance().getOrderNote());
		cloudTab.setMenuId(ShoppingCart.getInstance().getMenu().getId());
		cloudTab.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
		cloudTab.setLocationGroupId(pref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
		cloudTab.setUserId(pref.getLong("com.garbevia.bestring.pref.USER_ID", 0));
		cloudTab.setGrandTotal(ShoppingCart.getInstance().getGrandTotal());
		cloudTab.setTotalItemsCount(ShoppingCart.getInstance().getItemsCounter());
		cloudTab.setTaxesTotal(ShoppingCart.getInstance().getTaxesTotal());
		cloudTab.setSubtotal(ShoppingCart.getInstance().getItemsTotal());
		// The defaults are a CASH icon, REGULAR_PRICE status and a zero service fee; card flows
		// replace the icon afterwards.
		cloudTab.setIcon(CloudTabIcon.CASH);
		cloudTab.setTabStatus(TabStatus.REGULAR_PRICE);
		cloudTab.setServiceFee(BigDecimal.ZERO);
		cloudTab.setServiceFeeRate(0);
		cloudTab.setServiceFeeTax(BigDecimal.ZERO);
		cloudTab.setServiceFeeTaxRate(ShoppingCart.getInstance().getMenu().getServiceFeeTaxRate());
		cloudTab.setOpenTimestamp(Calendar.getInstance().getTimeInMillis());
		// Each cart line becomes one CloudTabItem.
		shoppingCartItemList = ShoppingCart.getInstance().getShoppingCartItems();
		List<CloudTabItem> cloudTabItems = new ArrayList<>();
		for (ShoppingCartItem scItem : shoppingCartItemList) {
			CloudTabItem cloudTabItem = new CloudTabItem(scItem);
			cloudTabItems.add(cloudTabItem);
		}
		cloudTab.setItems(cloudTabItems);
		return cloudTab;
	}

	private void createTabWithPaymentAndExit(CreditCardInfo creditCardInfo) {
		// A card with a blank display name cannot name a tab. The card is kept in creditCardInfo
		// and CreateTabDialog asks for a name under the tag that makes onCreateTabPositiveClick
		// attach it.
		if (creditCardInfo.getNameForDisplay(this).trim().isEmpty()) {
			this.creditCardInfo = creditCardInfo;
			ArrayList<String> tabNames = new ArrayList<>();
			if (allTabs.size() > 0) {
				for (DisplayTab tab : allTabs) {
					tabNames.add(tab.getTabName());
				}
			}
			CreateTabDialog.newInstance(tabNames)
					.show(getFragmentManager(), TAG_CREATE_TAB_MAGTEK_NO_NAME);
		} else {
			if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
				CloudTabToCreate cloudTab = generateCloudTabToCreate();
				cloudTab.setName(creditCardInfo.getTabName(this));
				CloudTabPayment payment = new CloudTabPayment();
				SharedPreferences pref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
				// The counter is read again after generateCloudTabToCreate advanced it. With
				// counter 41 the tab gets "5-900-41" and the payment is built from "5-900-42",
				// giving "5-900-42-5-1", and 43 is stored.
				long newCounter = pref.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0);
				String orderIdToSend =
						String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) + "-" +
								String.valueOf(pref.getLong("com.garbevia.bestring.pref.TIMESTAMP", 0)) +
								"-" + String.valueOf(newCounter);
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", newCounter + 1);
				editor.apply();
				payment.setOrderPaymentTabletGeneratedId(orderIdToSend + "-" +
						String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) + "-1");
				payment.setSendType(Order.SendType.REAL_TIME);
				payment.setType(TenderType.CREDIT_SWIPE);
				payment.setCreditCardInfo(creditCardInfo);
				payment.setAmount(cloudTab.getGrandTotal());
				payment.setAmountBeforeTip(cloudTab.getGrandTotal());
				cloudTab.setPayments(new ArrayList<>());
				cloudTab.getPayments().add(payment);
				switch (payment.getCreditCardInfo().getType()) {
					case VISA:
						cloudTab.setIcon(CloudTabIcon.VISA);
						break;
					case MASTER_CARD:
						cloudTab.setIcon(CloudTabIcon.MASTER_CARD);
						break;
					case AMERICAN_EXPRESS:
						cloudTab.setIcon(CloudTabIcon.AMERICAN_EXPRESS);
						break;
					case DISCOVER:
						cloudTab.setIcon(CloudTabIcon.DISCOVER);
						break;
				}
				sendNewCloudTab(cloudTab);
			} else {
				Tab tab = createTab();
				tab.setName(creditCardInfo.getTabName(this));
				tab.setMagtekPayment(creditCardInfo);
				TabDao tabDao = new TabDao(this);
				tabDao.save(tab);
				printKitchenAndBarNewItems(tab);
			}
		}
	}

	private void createTabWithPaymentAndExit(EmvSwipeData emvSwipeData) {
		// Same flow as the track-string overload, but keyed on the EMV cardholder name and storing
		// emvSwipeData for the dialog.
		if (emvSwipeData.getCardholderName().trim().isEmpty()) {
			this.emvSwipeData = emvSwipeData;
			ArrayList<String> tabNames = new ArrayList<>();
			if (allTabs.size() > 0) {
				for (DisplayTab tab : allTabs) {
					tabNames.add(tab.getTabName());
				}
			}
			CreateTabDialog.newInstance(tabNames).show(getFragmentManager(),
					TabsHomeActivity.TAG_CREATE_TAB_WALKER_NO_NAME);
		} else {
			if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
				CloudTabToCreate cloudTab = generateCloudTabToCreate();
				cloudTab.setName(emvSwipeData.getTabName());
				CloudTabPayment payment = new CloudTabPayment();
				SharedPreferences pref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
				long newCounter = pref.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0);
				String orderIdToSend =
						String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) + "-" +
								String.valueOf(pref.getLong("com.garbevia.bestring.pref.TIMESTAMP", 0)) +
								"-" + String.valueOf(newCounter);
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", newCounter + 1);
				editor.apply();
				payment.setOrderPaymentTabletGeneratedId(orderIdToSend + "-" +
						String.valueOf(pref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0)) + "-1");
				payment.setSendType(Order.SendType.REAL_TIME);
				payment.setType(TenderType.CREDIT_SWIPE);
				payment.setEmvSwipeData(emvSwipeData);
				payment.setAmount(cloudTab.getGrandTotal());
				payment.setAmountBeforeTip(cloudTab.getGrandTotal());
				cloudTab.setPayments(new ArrayList<>());
				cloudTab.getPayments().add(payment);
				switch (payment.getEmvSwipeData().getType()) {
					case VISA:
						cloudTab.setIcon(CloudTabIcon.VISA);
						break;
					case MASTER_CARD:
						cloudTab.setIcon(CloudTabIcon.MASTER_CARD);
						break;
					case AMERICAN_EXPRESS:
						cloudTab.setIcon(CloudTabIcon.AMERICAN_EXPRESS);
						break;
					case DISCOVER:
						cloudTab.setIcon(CloudTabIcon.DISCOVER);
						break;
				}
				sendNewCloudTab(cloudTab);
			} else {
				Tab tab = createTab();
				tab.setName(emvSwipeData.getTabName());
				tab.setEmvPayment(emvSwipeData);
				TabDao tabDao = new TabDao(this);
				tabDao.save(tab);
				printKitchenAndBarNewItems(tab);
			}
		}
	}

	private DisplayTab getTabFromName(String name) {
		// Returns the first match in allTabs order, or null when no tab has that name ignoring
		// case.
		for (DisplayTab displayTab : allTabs) {
			if (displayTab.getTabName().equalsIgnoreCase(name)) {
				return displayTab;
			}
		}
		return null;
	}

	private Tab loadTab(final DisplayTab displayTab) {
		// Eager fetching loads the tab's products along with it, which the callers need for
		// merging, printing and discounting.
		TabDao tabDao = new TabDao(this, FetchType.EAGER);
		Tab filterTab = new Tab();
		filterTab.setId(displayTab.getId());
		return tabDao.findOneByExample(filterTab);
	}

	public BigDecimal getTaxesTotal(List<ShoppingCartItem> itemList) {
		BigDecimal sum = BigDecimal.ZERO;
		for (final ShoppingCartItem item : itemList) {
			sum = sum.add(item.getTotalTax());
		}
		// The raw sum is rounded once at the end to two places, half up. For example, 1.234 plus
		// 2.005 is 3.239, which becomes 3.24.
		return sum.setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal getItemsTotal(List<ShoppingCartItem> itemList) {
		BigDecimal sum = BigDecimal.ZERO;
		for (final ShoppingCartItem item : itemList) {
			sum = sum.add(item.getTotalPrice());
		}
		return sum.setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal getOrderTotal(List<ShoppingCartItem> itemList) {
		// Both parts are already rounded to two places, so the final setScale does not change the
		// sum. Items 10.00 plus tax 0.83 gives 10.83.
		BigDecimal sum = getItemsTotal(itemList).add(getTaxesTotal(itemList));
		return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	private void sendNewCloudTab(final CloudTabToCreate cloudTab) {
		final ProgressDialog dialog = DialogHelper.showProgressDialog(this,
				getString(R.string.wait_creating_tab));
		VolleyManager.executeSingleTryOrderServerRequest(Request.Method.POST,
				"/api/v1/tabs",
				AddCloudTabResponse.class, cloudTab,
				response -> {
					// A response only counts as success with an OK code and content. The new tab
					// is then stored locally as an unlocked summary under the server's tab id.
					if (response.code == FCSResponse.Code.OK && response.content != null) {
						SummarizedCloudTab summarizedCloudTab = new SummarizedCloudTab();
						summarizedCloudTab.setId(response.content.getTabId());
						summarizedCloudTab.setOrderId(
								response.content.getOrderId());
						summarizedCloudTab.setName(cloudTab.getName());
						summarizedCloudTab.setIcon(cloudTab.getIcon());
						summarizedCloudTab.setGrandTotal(cloudTab.getGrandTotal().doubleValue());
						summarizedCloudTab.setLocationGroupId(cloudTab.getLocationGroupId());
						summarizedCloudTab.setMenuId(cloudTab.getMenuId());
						summarizedCloudTab.setLocked(false);
						summarizedCloudTab.setStatus(cloudTab.getTabStatus());
						summarizedCloudTab.setTotalItemsCount(cloudTab.getTotalItemsCount());
						CloudTabDao cloudTabDao = new CloudTabDao(this);
						cloudTabDao.save(summarizedCloudTab);
						// The Tab built here is not saved; it only gives
						// printKitchenAndBarNewItems the server id, name and the cart's items.
						Tab tab = createTab();
						tab.setId(summarizedCloudTab.getId());
						tab.setName(summarizedCloudTab.getName());
						dialog.dismiss();
						printKitchenAndBarNewItems(tab);
					} else {
						// On failure processing is reset so the next swipe can be handled again,
						// and the server's message is shown.
						dialog.dismiss();
						processing = false;
						DialogHelper.showOKAlert(this,
								getString(R.string.dlg_msg_error_creating_tab, response.message),
								R.string.dlg_title_error_creating_tab);
					}
				}, error -> {
					Log.e(TAG, "Error sending the cloud tab", error);
					dialog.dismiss();
					processing = false;
					DialogHelper.showVolleyError(this, error);
				});
	}

	/**
	 * Runs after a successful download; the progress dialog is still showing and the callback must
	 * dismiss it or pass it on.
	 */
	private interface CloudTabDownloadListener {
		void onCloudTabDownloaded(CloudTab cloudTab, ProgressDialog progress);
	}

	private void downloadTabAndAddCart(DisplayTab displayTab) {
		// The cart lines are added to the downloaded tab, and only the returned products are sent
		// back in the update.
		downloadCloudTab(displayTab, (cloudTab, dialog) -> {
			List<TabProduct> itemsToSend =
					cloudTab.addCurrentShoppingCartItemsToCloudTab(shoppingCartItemList);
			sendCloudTabToAddItems(cloudTab, itemsToSend, dialog);
		}, false);
	}

	private void sendCloudTabToAddItems(final CloudTab cloudTab,
			List<TabProduct> itemsToSend, final ProgressDialog progress) {
		boolean sendItLogs = false;
		CloudTabToUpdate cloudTabToUpdate;
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		cloudTabToUpdate = new CloudTabToUpdate(cloudTab,
				sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
				sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
		// Products with a positive id are sent as updates and those with id 0 as creations; any
		// other id is sent as neither.
		for (TabProduct tabProduct : itemsToSend) {
			CloudTabItem cloudTabItem = new CloudTabItem(tabProduct);
			if (tabProduct.getId() > 0) {
				cloudTabToUpdate.getItemsToUpdate().add(cloudTabItem);
			} else if (tabProduct.getId() == 0) {
				cloudTabToUpdate.getItemsToCreate().add(cloudTabItem);
			}
			// A product with a tax rate, a positive price and zero tax is logged to Crashlytics as
			// a non-fatal exception, without stopping the update.
			if (tabProduct.getProduct().getTaxRate() > 0 &&
					cloudTabItem.getTotalPrice().compareTo(BigDecimal.ZERO) > 0 &&
					cloudTabItem.getTax().compareTo(BigDecimal.ZERO) == 0) {
				sendItLogs = true;
			}
		}
		if (sendItLogs) {
			FirebaseCrashlytics.getInstance()
					.recordException(new Exception("Cloud tab with id " + cloudTab.getId() +
							" has order items with tax in 0"));
		}
		// continueProcessing is true, so after a successful update the new items are printed.
		sendCloudTabToUpdate(cloudTabToUpdate, cloudTab, progress, true);
	}

	private void unlockTab(final CloudTab cloudTab, final ProgressDialog progress,
			final CloudTabUnlockListener listener) {
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		// The unlock call uses the v2 tab path with the tablet id and the current time. Only on an
		// OK response is the local summary marked unlocked and the listener run.
		String url = String.format(Locale.US, "/api/v2/tabs/%d?tabletId=%d&timestamp=%d", cloudTab.getId(),
				sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
				Calendar.getInstance().getTimeInMillis());
		VolleyManager.executeNewGsonRequest(Request.Method.PUT, url, GenericResponse.class,
				response -> {
					progress.dismiss();
					if (response.code == FCSResponse.Code.OK) {
						CloudTabDao cloudTabDao = new CloudTabDao(this);
						SummarizedCloudTab filter = new SummarizedCloudTab();
						filter.setId(cloudTab.getId());
						SummarizedCloudTab toBeSaved = cloudTabDao.findOneByExample(filter);
						if (toBeSaved != null) {
							toBeSaved.setLocked(false);
							cloudTabDao.update(toBeSaved);
						}
						listener.onTabUnlocked();
					} else {
						// When unlocking fails the listener is skipped, so the caller's own error
						// message is replaced by the contact-admin alert.
						DialogHelper.showOKAlert(this,
								R.string.dlg_msg_unlock_error_contact_admin,
								R.string.dlg_title_unlock_error);
					}
				}, error -> {
					Log.e(TAG, "Unable to unlock tab", error);
					progress.dismiss();
					DialogHelper.showOKAlert(this,
							R.string.dlg_msg_unlock_error_contact_admin,
							R.string.dlg_title_unlock_error);
				});
	}

	private void downloadTabAndApplyDiscount(DisplayTab tabToApplyDiscount, double discountPercent) {
		// The discount math is the same as for local tabs in onTabDiscountPositiveClick, applied
		// to the downloaded cloud tab.
		downloadCloudTab(tabToApplyDiscount, (cloudTab, dialog) -> {
			cloudTab.setStatus(TabStatus.DISCOUNTED);
			for (TabProduct tabProduct : cloudTab.getTabProducts()) {
				if (tabProduct.getStatus() == ProductStatus.REGULAR_PRICE) {
					BigDecimal originalPrice = tabProduct.getTotalPrice();
					tabProduct.setStatus(ProductStatus.DISCOUNTED);
					BigDecimal discountByOne = tabProduct.getUnitPrice()
							.multiply(BigDecimal.valueOf(discountPercent / 100));
					tabProduct.setUnitPrice(tabProduct.getUnitPrice().subtract(discountByOne));
					OrderItemDiscount orderItemDiscount = new OrderItemDiscount();
					orderItemDiscount.setType(DiscountType.TAB_DISCOUNTED);
					BigDecimal discountAdded = originalPrice.subtract(tabProduct.getTotalPrice());
					orderItemDiscount.setAmount(discountAdded);
					orderItemDiscount.setPercentage(BigDecimal.valueOf(discountPercent));
					orderItemDiscount.setAmountRedeemed(discountAdded);
					orderItemDiscount.setSequence(1);
					tabProduct.getDiscounts().add(orderItemDiscount);
				}
			}
			// Sends every product of the tab, then finishes on success because continueProcessing
			// is false.
			sendCloudTabToChangeStatus(cloudTab, dialog);
		}, false);
	}

	private void sendCloudTabToChangeStatus(final CloudTab cloudTab, final ProgressDialog progress) {
		CloudTabToUpdate cloudTabToUpdate;
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		cloudTabToUpdate = new CloudTabToUpdate(cloudTab,
				sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
				sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
		// Items are split by id as in sendCloudTabToAddItems, but without the zero-tax check.
		for (TabProduct tabProduct : cloudTab.getTabProducts()) {
			CloudTabItem cloudTabItem = new CloudTabItem(tabProduct);
			if (tabProduct.getId() > 0) {
				cloudTabToUpdate.getItemsToUpdate().add(cloudTabItem);
			} else if (tabProduct.getId() == 0) {
				cloudTabToUpdate.getItemsToCreate().add(cloudTabItem);
			}
		}
		sendCloudTabToUpdate(cloudTabToUpdate, cloudTab, progress, false);
	}

	private void downloadTabAndApplyStatus(final DisplayTab tabToApplyStatus, final TabStatus status) {
		downloadCloudTab(tabToApplyStatus, (cloudTab, dialog) -> {
			// Status is set before sending, because sendCloudTabToUpdate uses it to decide between
			// refreshing the summary and closing the tab as a historical order.
			cloudTab.setStatus(status);
			cloudTab.changeTabProductsStatus(false);
			sendCloudTabToChangeStatus(cloudTab, dialog);
		}, false);
	}

	private void sendCloudTabToDelete(final DisplayTab cloudTab) {
		final ProgressDialog dialog = DialogHelper
				.showProgressDialog(this, getString(R.string.dialog_please_wait_title));
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		// User id, tablet id and the current time are sent as query parameters.
		String url = String.format(Locale.US, "/api/v1/tabs/%d?userId=%d&tabletId=%d&timestamp=%d", cloudTab.getId(),
				sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0),
				sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
				Calendar.getInstance().getTimeInMillis());
		VolleyManager.executeSingleTryOrderServerRequest(Request.Method.DELETE, url,
				GenericResponse.class, null,
				response -> {
					// The cloud tab service is started on any server response, success or not, but
					// not on a network error.
					startService(new Intent(this, CloudTabService.class));
					if (response.code == FCSResponse.Code.OK) {
						dialog.dismiss();
						finish();
					} else {
						dialog.dismiss();
						DialogHelper.showOKAlert(this,
								getString(R.string.dlg_msg_error_deleting_tab, response.message),
								R.string.dlg_title_error_deleting_tab);
					}
				}, error -> {
					dialog.dismiss();
					DialogHelper.showVolleyError(this, error);
				}
		);
	}

	private void sendCloudTabToUpdate(final CloudTabToUpdate cloudTabToUpdate,
			final CloudTab cloudTab, final ProgressDialog progress,
			final boolean continueProcessing) {
		// The timestamp is set right before sending.
		cloudTabToUpdate.setTimestamp(Calendar.getInstance().getTimeInMillis());
		// unlock=true releases the lock taken by the download in the same request.
		VolleyManager
				.executeSingleTryOrderServerRequest(Request.Method.PUT,
						String.format(Locale.US, "/api/v1/tabs/%d?unlock=%b",
								cloudTab.getId(), true),
						GenericResponse.class, cloudTabToUpdate,
						response -> {
							if (response.code == FCSResponse.Code.OK) {
								// Open tabs only get their summary refreshed; any other status closes the tab into a historical order
								if (cloudTab.getStatus() == TabStatus.DISCOUNTED ||
										cloudTab.getStatus() == TabStatus.REGULAR_PRICE) {
									SummarizedCloudTab filter = new SummarizedCloudTab();
									filter.setId(cloudTab.getId());
									CloudTabDao cloudTabDao = new CloudTabDao(this);
									SummarizedCloudTab toBeUpdated =
											cloudTabDao.findOneByExample(filter);
									// The local summary may be gone after a resync; the service
									// started below stores it again.
									if (toBeUpdated != null) {
										toBeUpdated
												.setGrandTotal(cloudTab.getGrandTotal().doubleValue());
										toBeUpdated.setLocked(false);
										toBeUpdated.setStatus(cloudTab.getStatus());
										toBeUpdated.setTotalItemsCount(cloudTab.getProductsCounter());
										cloudTabDao.update(toBeUpdated);
									}
								} else {
									SummarizedCloudTab filter = new SummarizedCloudTab();
									filter.setId(cloudTab.getId());
									CloudTabDao cloudTabDao = new CloudTabDao(this);
									cloudTabDao.delete(filter);
									Order order = createOrderFromTab(cloudTab);
									order.setOrderId(cloudTab.getOrderTabletGeneratedId());
									OrderManager orderManager = new OrderManager(this);
									orderManager.saveRealTimeHistoricalOrder(this, order);
								}
								startService(new Intent(this, CloudTabService.class));
								if (continueProcessing) {
									progress.dismiss();
									printKitchenAndBarNewItems(cloudTab);
								} else {
									progress.dismiss();
									finish();
								}
							} else {
								// On failure processing is reset and the tab is unlocked
								// explicitly. The error message is shown only once the unlock has
								// succeeded.
								processing = false;
								progress.setMessage(
										getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
								unlockTab(cloudTab, progress, () -> DialogHelper.showOKAlert(this,
										getString(
												R.string.dlg_msg_error_tab_change_status_response_message,
												response.message), R.string.dlg_title_error_updating_tab));
							}
						}, error -> {
							Log.e(TAG, "Failed to send the items", error);
							processing = false;
							progress.setMessage(
									getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
							unlockTab(cloudTab, progress,
									() -> DialogHelper.showVolleyError(this, R.string.dlg_title_error_updating_tab, error));
						});
	}

	private void downloadCloudTab(DisplayTab displayTab, CloudTabDownloadListener listener, boolean readOnly) {
		// Shows a fresh progress dialog and passes it along, so the download callbacks own its
		// dismissal.
		ProgressDialog dialog = DialogHelper
				.showProgressDialog(this, getString(R.string.dialog_please_wait_title));
		downloadCloudTab(displayTab, listener, dialog, readOnly);
	}

	private void downloadCloudTab(final DisplayTab displayTab,
			final CloudTabDownloadListener listener, final ProgressDialog dialog,
			final boolean readOnly) {
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		// readOnly travels to the server as a query flag. Only a download with readOnly false
		// marks the local summary locked.
		String url = String.format(Locale.US,
				"/api/v3/tabs/%d?tabletId=%d&userId=%d&timestamp=%d&readOnly=%b", displayTab.getId(),
				sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
				sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0),
				Calendar.getInstance().getTimeInMillis(), readOnly);

		Response.Listener<FullCloudTabResponse> responseListener = response -> {
			if (response.code == FCSResponse.Code.OK) {
				CloudTab cloudTab = new CloudTab(this, response.content);
				// The local record and display model are marked locked only when they are not
				// already locked, so the adapter refreshes only on a real change.
				if (!readOnly) {
					CloudTabDao cloudTabDao = new CloudTabDao(this);
					SummarizedCloudTab filter = new SummarizedCloudTab();
					filter.setId(displayTab.getId());
					SummarizedCloudTab toBeSaved = cloudTabDao.findOneByExample(filter);
					if (toBeSaved != null && !toBeSaved.isLocked()) {
						toBeSaved.setLocked(true);
						cloudTabDao.update(toBeSaved);
						displayTab.setLocked(true);
						displayTabAdapter.notifyDataSetChanged();
					}
				}
				listener.onCloudTabDownloaded(cloudTab, dialog);
			} else {
				// A refusal whose message contains "currently locked" means another device holds
				// the tab, so the local summary is marked locked to match.
				if (!displayTab.isLocked() && response.message != null &&
						response.message.contains("currently locked")) {
					CloudTabDao cloudTabDao = new CloudTabDao(this);
					SummarizedCloudTab filter = new SummarizedCloudTab();
					filter.setId(displayTab.getId());
					SummarizedCloudTab toBeSaved = cloudTabDao.findOneByExample(filter);
					if (toBeSaved != null && !toBeSaved.isLocked()) {
						toBeSaved.setLocked(true);
						cloudTabDao.update(toBeSaved);
						displayTab.setLocked(true);
						displayTabAdapter.notifyDataSetChanged();
					}
				}
				dialog.dismiss();
				// processing is reset on every failure, so a swipe that led here does not block
				// later ones.
				processing = false;
				DialogHelper.showOKAlert(this,
						getString(R.string.dlg_msg_error_fetching_tab, response.message),
						R.string.dlg_title_error_fetching_tab);
			}
		};
		VolleyManager
				.executeNewGsonRequest(Request.Method.GET, url, FullCloudTabResponse.class,
						responseListener, error -> {
							dialog.dismiss();
							processing = false;
							DialogHelper.showVolleyError(this, error);
						});
	}

	private void getDestinationTabForMerge(final ArrayList<DisplayTab> defaultSelectedTabs,
			DisplayTab destinationTab) {
		// A local destination is loaded eagerly and gets its own progress dialog; a cloud
		// destination is downloaded with readOnly false, which records it as locked.
		if (destinationTab.isLocal()) {
			TabDao tabDao = new TabDao(this, FetchType.EAGER);
			Tab filterTab = new Tab();
			filterTab.setId(destinationTab.getId());
			downloadSourceTabsForMerge(defaultSelectedTabs, tabDao.findOneByExample(filterTab),
					DialogHelper.showProgressDialog(this,
							getString(R.string.dialog_please_wait_title)));
		} else {
			downloadCloudTab(destinationTab, (cloudTab, dialog) ->
					downloadSourceTabsForMerge(defaultSelectedTabs, cloudTab, dialog), false);
		}
	}

	private void downloadSourceTabsForMerge(final ArrayList<DisplayTab> defaultSelectedTabs,
			Tab destinationTab, final ProgressDialog dialog) {
		ArrayList<DisplayTab> local = new ArrayList<>();
		ArrayList<DisplayTab> cloud = new ArrayList<>();
		ArrayList<Long> localIds = new ArrayList<>();
		ArrayList<Long> cloudIds = new ArrayList<>();
		// Tabs are split by where they are stored; their ids are kept separately so the deletes
		// after the merge can use them.
		for (DisplayTab displayTab : defaultSelectedTabs) {
			if (displayTab.isLocal()) {
				local.add(displayTab);
				localIds.add(displayTab.getId());
			} else {
				cloud.add(displayTab);
				cloudIds.add(displayTab.getId());
			}
		}
		final ArrayList<Tab> tabsToDelete = new ArrayList<>();
		// Local sources are loaded eagerly so their products can be moved into the destination.
		if (local.size() > 0) {
			TabDao tabDao = new TabDao(this, FetchType.EAGER);
			for (DisplayTab displayTab : local) {
				Tab filterTab = new Tab();
				filterTab.setId(displayTab.getId());
				tabsToDelete.add(tabDao.findOneByExample(filterTab));
			}
		}
		if (cloud.size() > 0) {
			SharedPreferences sharedPreferences =
					getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
							Context.MODE_PRIVATE);
			// All cloud sources are fetched in one request with comma-separated ids, and each
			// returned tab joins the local ones in tabsToDelete.
			String url =
					String.format(Locale.US, "/api/v2/tabs?tabIds=%s&tabletId=%d&userId=%d&timestamp=%d",
							getIdsForUri(cloudIds),
							sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
							sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0),
							Calendar.getInstance().getTimeInMillis());
			Response.Listener<FullCloudTabsResponse> responseListener = response -> {
				if (response.code == FCSResponse.Code.OK) {
					for (FullCloudTabContent fullCloudTabContent : response.content) {
						tabsToDelete.add(new CloudTab(this, fullCloudTabContent));
					}
					doMergeTabs(destinationTab, tabsToDelete, localIds, cloudIds, dialog);
				} else {
					dialog.dismiss();
					DialogHelper.showOKAlert(this,
							getString(R.string.dlg_msg_error_fetching_tab,
									response.message), R.string.dlg_title_error_fetching_tab);
				}
			};
			VolleyManager
					.executeNewGsonRequest(Request.Method.GET, url, FullCloudTabsResponse.class,
							null, responseListener, error -> {
								dialog.dismiss();
								DialogHelper.showVolleyError(this, error);
							});
		} else {
			doMergeTabs(destinationTab, tabsToDelete, localIds, cloudIds, dialog);
		}
	}

	private void doMergeTabs(final Tab destinationTab, final ArrayList<Tab> tabsToDelete,
			final ArrayList<Long> localIds, final ArrayList<Long> cloudIds,
			final ProgressDialog dialog) {
		// Products of every source that has any are added to the destination in list order.
		for (Tab sourceTab : tabsToDelete) {
			if (sourceTab.getProductsCounter() > 0) {
				destinationTab.addTabItemsToTab(sourceTab.getTabProducts());
			}
		}
		// For a local destination, the merged tab is written first, then the local sources are
		// deleted. Reaching this branch means a cloud source was found, so the cloud id list
		// passed on is not empty.
		if (destinationTab.isLocal()) {
			final TabDao tabDao = new TabDao(this);
			tabDao.update(destinationTab);
			saveAndUpdateTabProducts(destinationTab);
			for (Long sourceId : localIds) {
				Tab filter = new Tab();
				filter.setId(sourceId);
				tabDao.delete(filter);
			}
			deleteCloudTabsAfterMerge(cloudIds, dialog);
		} else {
			// A cloud destination is written to the server with unlock=true; local sources are
			// deleted only after an OK response.
			CloudTabToUpdate cloudTabToUpdate = generateCloudTabToUpdate((CloudTab) destinationTab);
			VolleyManager
					.executeSingleTryOrderServerRequest(Request.Method.PUT,
							String.format(Locale.US, "/api/v1/tabs/%d?unlock=%b",
									destinationTab.getId(), true),
							GenericResponse.class, cloudTabToUpdate,
							response -> {
								if (response.code == FCSResponse.Code.OK) {
									SummarizedCloudTab filter = new SummarizedCloudTab();
									filter.setId(destinationTab.getId());
									CloudTabDao cloudTabDao = new CloudTabDao(this);
									SummarizedCloudTab toBeUpdated =
											cloudTabDao.findOneByExample(filter);
									// The destination's summary was stored when the cloud tabs
									// were listed and is looked up by id here, then updated with
									// the merged totals and unlocked.
									toBeUpdated
											.setGrandTotal(destinationTab.getGrandTotal().doubleValue());
									toBeUpdated.setLocked(false);
									toBeUpdated.setStatus(destinationTab.getStatus());
									toBeUpdated.setTotalItemsCount(destinationTab.getProductsCounter());
									cloudTabDao.update(toBeUpdated);
									TabDao tabDao = new TabDao(this);
									for (Long sourceId : localIds) {
										Tab filterTab = new Tab();
										filterTab.setId(sourceId);
										tabDao.delete(filterTab);
									}
									// With no cloud sources the merge is complete here; otherwise
									// the screen finishes only after they are deleted.
									if (cloudIds.size() > 0) {
										deleteCloudTabsAfterMerge(cloudIds, dialog);
									} else {
										dialog.dismiss();
										finish();
									}
								} else {
									// On failure the destination id is added to the cloud id list
									// so that unlockTabs releases every tab the merge locked.
									dialog.setMessage(
											getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
									if (!destinationTab.isLocal()) {
										cloudIds.add(destinationTab.getId());
									}
									unlockTabs(cloudIds, dialog);
								}
							}, error -> {
								Log.e(TAG, "Failure doing the cloud tabs merge", error);
								dialog.setMessage(
										getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
								if (!destinationTab.isLocal()) {
									cloudIds.add(destinationTab.getId());
								}
								unlockTabs(cloudIds, dialog);
							});
		}
	}

	private void deleteCloudTabsAfterMerge(final ArrayList<Long> cloudTabsToDelete,
			final ProgressDialog dialog) {
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		// The ids go both in the query and as the request body.
		VolleyManager
				.executeSingleTryOrderServerRequest(Request.Method.DELETE,
						String.format(Locale.US, "/api/v1/tabs?tabIds=%s&userId=%d&tabletId=%d&timestamp=%d",
								getIdsForUri(cloudTabsToDelete),
								sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0),
								sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
								Calendar.getInstance().getTimeInMillis()), GenericResponse.class,
						cloudTabsToDelete, response -> {
							if (response.code == FCSResponse.Code.OK) {
								CloudTabDao cloudTabDao = new CloudTabDao(this);
								List<SummarizedCloudTab> deletedTabs = new ArrayList<>();
								SummarizedCloudTab toBeDeleted;
								// On success each deleted id's local summary is removed in one
								// deleteList call, then the list is rebuilt before finishing.
								for (Long id : cloudTabsToDelete) {
									toBeDeleted = new SummarizedCloudTab();
									toBeDeleted.setId(id);
									deletedTabs.add(toBeDeleted);
								}
								cloudTabDao.deleteList(deletedTabs);
								refreshTabListView();
								dialog.dismiss();
								finish();
							} else {
								// The merge has already been saved at this point, so only the
								// deletion is reported as failed.
								refreshTabListView();
								dialog.dismiss();
								DialogHelper.showOKAlert(this,
										R.string.dlg_msg_merge_success_delete_failed,
										R.string.dlg_title_merge_success_delete_failed);
							}
						}, error -> {
							refreshTabListView();
							dialog.dismiss();
							DialogHelper.showOKAlert(this,
									R.string.dlg_msg_merge_success_delete_failed,
									R.string.dlg_title_merge_success_delete_failed);
						}
				);
	}

	private void unlockTabs(final ArrayList<Long> cloudIds, final ProgressDialog dialog) {
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		// One request unlocks all the given tabs. It is used only when a merge failed, so on
		// success the merge-failed alert is shown.
		String url = String.format(Locale.US, "/api/v2/tabs?tabIds=%s&tabletId=%d&timestamp=%d",
				getIdsForUri(cloudIds),
				sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
				Calendar.getInstance().getTimeInMillis());
		VolleyManager.executeNewGsonRequest(Request.Method.PUT, url, GenericResponse.class,
				response -> {
					dialog.dismiss();
					if (response.code == FCSResponse.Code.OK) {
						CloudTabDao cloudTabDao = new CloudTabDao(this);
						SummarizedCloudTab tabToSave;
						// Summaries no longer stored locally are skipped.
						for (Long id : cloudIds) {
							SummarizedCloudTab filter = new SummarizedCloudTab();
							filter.setId(id);
							tabToSave = cloudTabDao.findOneByExample(filter);
							if (tabToSave != null) {
								tabToSave.setLocked(false);
								cloudTabDao.update(tabToSave);
							}
						}
						DialogHelper.showOKAlert(this,
								R.string.dlg_msg_merge_failed,
								R.string.dlg_title_merge_failed);
					} else {
						DialogHelper.showOKAlert(this,
								R.string.dlg_msg_unlock_error_contact_admin,
								R.string.dlg_title_unlock_error);
					}
				}, error -> {
					Log.e(TAG, "Unable to unlock tab", error);
					dialog.dismiss();
					DialogHelper.showOKAlert(this,
							R.string.dlg_msg_unlock_error_contact_admin,
							R.string.dlg_title_unlock_error);
				});
	}

	/**
	 * Adds the cloud tabs of the menu to allTabs and sorts them together with the local ones, when
	 * the menu has cloud tabs, as onResume loads them.
	 */
	private void addCloudTabsWhenEnabled() {
		if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
			allTabs.addAll(new CloudTabDao(this).getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
					getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
							.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0)));
			Collections.sort(allTabs);
		}
	}

	private void refreshTabListView() {
		tabsListView.clearChoices();
		allTabs.clear();
		TabDao tabDao = new TabDao(this);
		allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
				ShoppingCart.getInstance().getMenu().getLocationId()));
		CloudTabDao cloudTabDao = new CloudTabDao(this);
		SharedPreferences sharedPref = getSharedPreferences(
				"com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
				Context.MODE_PRIVATE);
		// Cloud summaries are added here without checking whether cloud tabs are enabled.
		allTabs.addAll(cloudTabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
				sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0)));
		Collections.sort(allTabs);
		// The filter is reset to show every tab, though the search fields keep their text.
		filteredTabs.clear();
		filteredTabs.addAll(allTabs);
		displayTabAdapter.notifyDataSetChanged();
		changeButtonsState();
	}

	private CloudTabToUpdate generateCloudTabToUpdate(CloudTab cloudTab) {
		boolean sendItLogs = false;
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
						Context.MODE_PRIVATE);
		CloudTabToUpdate cloudTabToUpdate = new CloudTabToUpdate(cloudTab,
				sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
				sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
		// Unlike sendCloudTabToChangeStatus, this builder sets the timestamp itself, because
		// doMergeTabs sends the result directly.
		cloudTabToUpdate.setTimestamp(Calendar.getInstance().getTimeInMillis());
		for (TabProduct tabProduct : cloudTab.getTabProducts()) {
			CloudTabItem cloudTabItem = new CloudTabItem(tabProduct);
			if (tabProduct.getId() > 0) {
				cloudTabToUpdate.getItemsToUpdate().add(cloudTabItem);
			} else if (tabProduct.getId() == 0) {
				cloudTabToUpdate.getItemsToCreate().add(cloudTabItem);
			}
			if (tabProduct.getProduct().getTaxRate() > 0 &&
					cloudTabItem.getTotalPrice().compareTo(BigDecimal.ZERO) > 0 &&
					cloudTabItem.getTax().compareTo(BigDecimal.ZERO) == 0) {
				sendItLogs = true;
			}
		}
		if (sendItLogs) {
			FirebaseCrashlytics.getInstance()
					.recordException(new Exception("Cloud tab with id " + cloudTab.getId() +
							" has order items with tax in 0"));
		}
		return cloudTabToUpdate;
	}

	private String getIdsForUri(List<Long> cloudTabIds) {
		StringBuilder builder = new StringBuilder();
		// The first id is read before the loop, so the list must hold at least one id. For
		// example, ids 12, 40 and 7 become "12,40,7".
		builder.append(cloudTabIds.get(0));
		for (int i = 1; i < cloudTabIds.size(); i++) {
			builder.append(",").append(cloudTabIds.get(i));
		}
		return builder.toString();
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			// Any view in this window supplies a valid token; tabNameEntry is used because it is
			// always bound.
			inputMethodManager.hideSoftInputFromWindow(tabNameEntry.getWindowToken(), 0);
		}
	}
}
