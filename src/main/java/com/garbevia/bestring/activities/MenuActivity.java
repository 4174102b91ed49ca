/*
 * Runs the ordering screen for one stored menu. buildScreen loads the menu named by the intent
 * extra and its tender options for the stored location, puts them into the shared ShoppingCart
 * singleton, and fills a category list and a product grid from it. The adapters report page
 * choices and cart changes back through onPageSelected and onShoppingCartChange, and the dialogs
 * report through the listener methods; all of these feed the cart and refresh the pay button.
 * syncMenu fetches the menu from the server with Volley and saves it through the DAOs, then
 * reloadMenuInShoppingCart rebuilds the cart's menu and updateMenuData redraws the lists. A
 * broadcast receiver keeps the tab-count button current while cloud tabs are enabled and the
 * screen is visible.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.standalone.WelcomeActivity;
import com.garbevia.bestring.adapters.CategoryAdapter;
import com.garbevia.bestring.adapters.ProductAdapter;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.CustomProductDialog;
import com.garbevia.bestring.dialogs.OrderNoteDialog;
import com.garbevia.bestring.dialogs.ProductAttributeSetDialog;
import com.garbevia.bestring.dialogs.TopBarMessageDialog;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.dialogs.standalone.CustomTabletIdDialog;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.listeners.OnPageSelectedListener;
import com.garbevia.bestring.listeners.OnShoppingCartChangeListener;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;
import com.garbevia.bestring.models.Page;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.services.CloudTabService;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.SecurityUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.MenuSyncResponse;
import com.garbevia.bestring.webservices.responses.MenuSyncResponseContent;
import com.garbevia.bestring.widgets.AutoResizeTextView;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the adapter and dialog listener interfaces so the adapters and dialogs it creates can
 * call back into it. The menu field doubles as a load flag: when it is null after buildScreen,
 * onResume and onCreateOptionsMenu stop early.
 */
public class MenuActivity extends BaseActivity implements OnPageSelectedListener,
        OnShoppingCartChangeListener, CustomProductDialog.CustomProductDialogListener,
        OrderNoteDialog.OrderNoteDialogListener,
        ProductAttributeSetDialog.ProductAttributeSetDialogListener,
        CustomTabletIdDialog.CustomTabletIdDialogListener {

    /**
     * Boolean extra read from the settings screen's result in onActivityResult; when true, the
     * lists are rebuilt from the cart's menu.
     */
    public static final String ARG_MENU_UPDATED = "menu_updated";

    private static final String TAG = MenuActivity.class.getName();

    /**
     * Request codes that onActivityResult tells apart. The settings result may rebuild the data,
     * while the cart and past-orders results switch off the ACS lights that onPayHereClick
     * switched on.
     */
    private static final int REQUEST_CODE_SETTINGS = 2;
    private static final int REQUEST_CODE_SHOPPING_CART = 1;
    private static final int REQUEST_CODE_PAST_ORDERS = 3;

    /**
     * Views are bound by ButterKnife.bind in buildScreen and are null before that call.
     */
    @BindView(R.id.product_list)
    GridView productsView;

    @BindView(R.id.category_list)
    ListView categoriesView;

    @BindView(R.id.btn_tab)
    Button btnTab;

    @BindView(R.id.btn_pay_here)
    LinearLayout btnPayHere;

    @BindView(R.id.btn_pay_here_items)
    TextView payHereItems;

    @BindView(R.id.btn_pay_here_total)
    TextView payHereTotal;

    @BindView(R.id.btn_order_note)
    AutoResizeTextView btnOrderNote;

    /**
     * After updateMenuData this is the same object the ShoppingCart singleton holds. Null means
     * loading failed.
     */
    private Menu menu;
    private ProductAdapter productsAdapter;
    private CategoryAdapter categoriesAdapter;
    /**
     * Backing lists shared with the adapters by reference. They are always cleared and refilled in
     * place, then followed by notifyDataSetChanged; assigning new list objects would leave the
     * adapters showing the old ones.
     */
    private List<DisplayProduct> displayProducts;
    private List<Category> categories;

    /**
     * Set by syncMenu when a check fails. The item is shown then, and selecting it opens a dialog
     * with warningMessage.
     */
    private MenuItem warningMenuItem;
    private String warningMessage;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, hence the null
     * checks in onResume and updateMenuData.
     */
    private MenuItem sendingTypeMenuItem;
    private MenuItem rfidLookupMenuItem;
    private MenuItem standaloneMenuItem;
    /**
     * Non-null exactly while registered: onPause unregisters it and sets it to null, and every
     * registration site checks for null first, so it is never registered twice.
     */
    private BroadcastReceiver tabCountListener;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_menu;
    }

    @Override
    protected void buildScreen() {
        // Order matters: views are bound, then adapters are created over the still-empty lists,
        // and only then is data loaded into those lists.
        ButterKnife.bind(this);

        displayProducts = new ArrayList<>();

        categories = new ArrayList<>();

        categoriesAdapter = new CategoryAdapter(this, R.layout.item_category, categories, this);
        categoriesView.setAdapter(categoriesAdapter);

        productsAdapter = new ProductAdapter(this, R.layout.item_display_product, displayProducts, this);
        productsView.setAdapter(productsAdapter);

        // The menu is read with FetchType.EAGER; updateMenuData walks its categories, pages and
        // display products right afterwards.
        MenuDao menuDao = new MenuDao(this, FetchType.EAGER);
        Menu menuExample = new Menu();
        // The menu id comes from the intent extra and falls back to 0 when the extra is missing.
        // The lookup is by example with only the id set.
        long menuId = getIntent().getLongExtra("com.garbevia.bestring.extra.MENU_ID", 0);
        menuExample.setId(menuId);

        menu = menuDao.findOneByExample(menuExample);
        if (menu == null) {
            errorMessageLoadingMenu();
            return;
        }
        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        // The location id defaults to 0 when the preference is missing. Tender options are keyed
        // by the pair of menu id and location id.
        long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
        TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(this);
        TenderTypeOptions tenderTypeOptionsExample = new TenderTypeOptions();
        tenderTypeOptionsExample.setLocationId(locationId);
        tenderTypeOptionsExample.setMenuId(menuId);
        TenderTypeOptions tenderTypeOptions =
                tenderTypeOptionsDao.findOneByExample(tenderTypeOptionsExample);

        if (tenderTypeOptions == null) {
            // Without its tender options the menu is not used: the screen finishes like one
            // without a menu.
            menu = null;
            errorMessageLoadingMenu();
            return;
        }

        // The order note button is shown only once both the menu and its tender options have
        // loaded.
        btnOrderNote.setVisibility(View.VISIBLE);

        LocationGroupDao locationGroupDao = new LocationGroupDao(this);
        LocationGroup locationGroupExample = new LocationGroup();
        locationGroupExample.setId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        LocationGroup locationGroup = locationGroupDao.findOneByExample(locationGroupExample);

        // The menu gets its location and tender options before it is handed to the cart. Clearing
        // first drops any previous order. setMenu must come before updateMenuData, which reads the
        // menu back from the cart.
        menu.setLocationId(locationId);
        menu.setTenderTypes(tenderTypeOptions);
        ShoppingCart.getInstance().clear();
        ShoppingCart.getInstance().setMenu(menu);
        // Fixed-tip settings come from the location group whose id is stored in preferences.
        ShoppingCart.getInstance().setFixedTipEnabled(locationGroup.isFixedTipEnabled());
        ShoppingCart.getInstance().setFixedTipPercentage(locationGroup.getFixedTipPercentage());

        ActionBar actionBar = getSupportActionBar();

        // The subtitle is set only when there is an action bar and the stored location is found.
        if (actionBar != null) {
            LocationDao locationDao = new LocationDao(this);
            Location locationExample = new Location();
            locationExample.setId(locationId);
            Location location = locationDao.findOneByExample(locationExample);
            if (location != null) {
                actionBar.setSubtitle(location.getName());
            }
        }

        updateMenuData();

        // The cashless tag-list service is started only when these tender options enable cashless
        // payment.
        if (tenderTypeOptions.isCashlessEnabled()) {
            Intent rfidService = new Intent(this, CashlessTagListService.class);
            startService(rfidService);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a menu the error dialog from buildScreen is showing and finishes the screen.
        if (menu == null) {
            return;
        }
        // The cart is a shared singleton that other screens change, so the pay button and the grid
        // are refreshed on every resume.
        updatePayHereButton();
        productsAdapter.notifyDataSetChanged();

        if (menu.isTabEnabled()) {
            TabDao tabDao = new TabDao(this);
            // Tab count is the local tabs for this menu and location, plus the cloud tabs for this
            // menu and location group when cloud tabs are on. For example, 3 local and 2 cloud
            // tabs shows 5.
            long tabsCount = tabDao.getTabsCount(menu.getId(), menu.getLocationId());

            if (menu.isCloudTabEnabled()) {
                CloudTabDao cloudTabDao = new CloudTabDao(this);
                SharedPreferences preferences =
                        getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                tabsCount += cloudTabDao.getTabsCount(menu.getId(),
                        preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));

                // Registered here and unregistered in onPause, so the receiver only updates the
                // button while the screen is visible. One that a menu sync registered while the
                // screen was paused is kept rather than registered a second time.
                if (tabCountListener == null) {
                    tabCountListener = getTabCountReceiver();
                    IntentFilter intentFilter = new IntentFilter("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT");
                    registerReceiver(tabCountListener, intentFilter);
                }
            }

            btnTab.setText(getString(R.string.btn_tabs_amount, tabsCount));
        }

        // The button shows the cart's note, or the default label when the note is null.
        // onOrderNoteEntered stores null for empty text, so clearing the note brings the label
        // back.
        if (ShoppingCart.getInstance().getOrderNote() != null) {
            btnOrderNote.setText(ShoppingCart.getInstance().getOrderNote());
        } else {
            btnOrderNote.setText(R.string.btn_order_note);
        }

        // The title follows the menu's local sending type: REAL_TIME and BATCH get their own
        // labels, and anything else, null included, shows auto.
        if (sendingTypeMenuItem != null) {
            OrderSendingType orderSendingType = menu.getLocalOrderSendingType(this);

            if (orderSendingType == OrderSendingType.REAL_TIME) {
                sendingTypeMenuItem.setTitle(R.string.action_real_time);
            } else if (orderSendingType == OrderSendingType.BATCH) {
                sendingTypeMenuItem.setTitle(R.string.action_batch);
            } else {
                sendingTypeMenuItem.setTitle(R.string.action_auto);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume and reloadMenuInShoppingCart. Nulling the field
        // lets the next resume register a fresh receiver.
        if (tabCountListener != null) {
            unregisterReceiver(tabCountListener);
            tabCountListener = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings result rebuilds the lists only when it carries data with the flag set;
        // returning with no data changes nothing.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (data != null && data.getBooleanExtra(ARG_MENU_UPDATED, false)) {
                updateMenuData();
            }
        } else if (requestCode == REQUEST_CODE_SHOPPING_CART || requestCode == REQUEST_CODE_PAST_ORDERS) {
            // The ACS lights are switched off whatever the result code was.
            FCSDeviceManager.setKeepACSLightsOn(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_menu;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (this.menu == null) {
            return true;
        }

        warningMenuItem = menu.findItem(R.id.action_warning);
        rfidLookupMenuItem = menu.findItem(R.id.action_cashless_lookup);
        // These visibilities are read from the cart's menu. updateMenuData and
        // reloadMenuInShoppingCart adjust them later when the menu changes.
        if (ShoppingCart.getInstance().getMenu().getTenderTypes().isCashlessEnabled()) {
            rfidLookupMenuItem.setVisible(true);
        }

        sendingTypeMenuItem = menu.findItem(R.id.action_order_sending_type);
        OrderSendingType orderSendingType = ShoppingCart.getInstance().getMenu()
                .getLocalOrderSendingType(this);

        // Same title mapping as in onResume, applied when the options menu is first created.
        if (orderSendingType == OrderSendingType.REAL_TIME) {
            sendingTypeMenuItem.setTitle(R.string.action_real_time);
        } else if (orderSendingType == OrderSendingType.BATCH) {
            sendingTypeMenuItem.setTitle(R.string.action_batch);
        } else {
            sendingTypeMenuItem.setTitle(R.string.action_auto);
        }

        standaloneMenuItem = menu.findItem(R.id.action_start_standalone);
        if (ShoppingCart.getInstance().getMenu().isStandaloneEnabled()) {
            standaloneMenuItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled case breaks to return true; unhandled items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_start_standalone:
                // Entering the manager code clears the cart and starts the welcome screen. This
                // screen is not finished, so it stays beneath it.
                AdminCodeEntryDialog.newInstance(menu.getManagerCode(),
                        R.string.dlg_title_manager_code,
                        getString(R.string.manager_code),
                        dialogFragment -> {
                            ShoppingCart.getInstance().clear();
                            Intent welcomeIntent =
                                    new Intent(MenuActivity.this, WelcomeActivity.class);
                            startActivity(welcomeIntent);
                        })
                        .show(getFragmentManager(), "AdminCodeEntryDialog");
                break;

            case R.id.action_settings:
                Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                break;

            case R.id.action_printer_setup:
                Intent printerSetupIntent = new Intent(MenuActivity.this, PrinterSetupActivity.class);
                startActivity(printerSetupIntent);
                break;

            // Clears the cart and its menu, then starts login with the refresh flag. The flags
            // start a new task and clear the existing one before this screen finishes.
            case R.id.action_switch_tablet_user:
                ShoppingCart.getInstance().clear();
                ShoppingCart.getInstance().setMenu(null);
                Intent userIntent = new Intent(MenuActivity.this, UserLoginActivity.class);
                userIntent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
                userIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(userIntent);
                MenuActivity.this.finish();
                break;

            // The menu list is started again only when the extra says the previous screen was
            // closed; otherwise this screen just finishes.
            case R.id.action_change_menu:
                ShoppingCart.getInstance().clear();
                ShoppingCart.getInstance().setMenu(null);
                if (getIntent().getBooleanExtra("com.garbevia.bestring.extra.PREVIOUS_ACTIVITY_CLOSED", false)) {
                    intent = new Intent(MenuActivity.this, MenuListActivity.class);
                    intent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
                    startActivity(intent);
                }
                MenuActivity.this.finish();
                break;

            case R.id.action_past_orders:
                SecurityUtils.openPastOrdersScreen(this, REQUEST_CODE_PAST_ORDERS);
                break;

            // Drops the stored location id and sets a result asking the caller to close its
            // location list. It then starts a new location list in a fresh task and finishes.
            case R.id.action_change_location:
                ShoppingCart.getInstance().clear();
                ShoppingCart.getInstance().setMenu(null);
                SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                        MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.remove("com.garbevia.bestring.pref.LOCATION_ID");
                preferencesEditor.apply();
                Intent locationIntent = new Intent(this, LocationListActivity.class);
                locationIntent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
                locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent = new Intent();
                intent.putExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", true);
                setResult(RESULT_OK, intent);
                startActivity(locationIntent);
                this.finish();
                break;

            case R.id.action_back:
                this.onBackPressed();
                break;

            case R.id.action_warning:
                TopBarMessageDialog.newInstance(warningMessage).show(getFragmentManager(), "TopBarMessageDialog");
                break;

            case R.id.action_sync_menu:
                // syncMenu empties the cart through onClearClick, so a non-empty cart is confirmed
                // first. The OK button then starts the sync.
                if (ShoppingCart.getInstance().getItemsCounter() > 0) {
                    DialogHelper.showOKCancelAlert(this, R.string.dlg_msg_clear_cart_warning,
                            R.string.dlg_title_warning, (dialog, which) -> syncMenu());
                } else {
                    syncMenu();
                }
                break;

            case R.id.action_cashless_lookup:
                // The cashless code dialog is shown only when a non-empty code is set; otherwise
                // the lookup screen opens directly.
                if (menu.getCashlessAdminCode() != null && !menu.getCashlessAdminCode().isEmpty()) {
                    AdminCodeEntryDialog.newInstance(menu.getCashlessAdminCode(),
                            R.string.dlg_title_cashless_code,
                            getString(R.string.cashless_code),
                            dialogFragment -> {
                                Intent rfidIntent = new Intent(MenuActivity.this, CashlessTagLookupActivity.class);
                                startActivity(rfidIntent);
                            })
                            .show(getFragmentManager(), "AdminCodeEntryDialog");
                } else {
                    Intent rfidIntent = new Intent(MenuActivity.this, CashlessTagLookupActivity.class);
                    startActivity(rfidIntent);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once. Confirming clears the cart and detaches its menu before
        // finishing; cancelling keeps the screen.
        DialogHelper.showOKCancelAlert(
                this, R.string.dialog_menu_message, R.string.dialog_menu_title,
                (dialog, which) -> {
                    ShoppingCart.getInstance().clear();
                    ShoppingCart.getInstance().setMenu(null);
                    finish();
                });

    }

    @OnClick(R.id.btn_tab)
    protected void onTabsClick() {
        Intent intent = new Intent(MenuActivity.this, TabsHomeActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_clear)
    protected void onClearClick() {
        // Writes the pay button for an empty cart directly instead of calling updatePayHereButton.
        // The count is read from the cart after clearing, the total is a fixed 0.0, and the note
        // label goes back to its default.
        ShoppingCart.getInstance().clear();
        productsAdapter.notifyDataSetChanged();
        payHereItems.setText(getResources().getQuantityString(R.plurals.btn_pay_here_items,
                ShoppingCart.getInstance().getItemsCounter(),
                ShoppingCart.getInstance().getItemsCounter()));
        payHereTotal.setText(DisplayPriceFormatter
                .format(0.0, ShoppingCart.getInstance().getShoppingCartCurrency()));
        btnPayHere.setEnabled(false);
        btnOrderNote.setText(R.string.btn_order_note);
    }

    @OnClick(R.id.btn_pay_here)
    protected void onPayHereClick() {
        // Lights go on before the cart screen opens; onActivityResult switches them off when it
        // returns.
        FCSDeviceManager.setKeepACSLightsOn(true);
        Intent intent = new Intent(MenuActivity.this, ShoppingCartActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SHOPPING_CART);
    }

    @OnClick(R.id.btn_order_note)
    protected void onOrderNoteClick() {
        OrderNoteDialog orderNoteDialog =
                OrderNoteDialog.newInstance(ShoppingCart.getInstance().getOrderNote());
        orderNoteDialog.show(getFragmentManager(), "OrderNoteDialog");
    }

    @Override
    public void onPageSelected(Category category) {
        // The category's selected page index picks which page's products fill the grid. The
        // category list is redrawn so its selection state shows.
        categoriesAdapter.notifyDataSetChanged();
        displayProducts.clear();
        displayProducts.addAll(
                category.getPages().get(category.getSelectedPageIndex()).getDisplayProducts());
        productsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onShoppingCartChange() {
        // Called by the adapters after they change the cart.
        updatePayHereButton();
    }

    @Override
    public void onCustomProductEntered(DialogFragment dialog, DisplayProduct displayProduct) {
        // Adds the entered product, refreshes the pay button, then dismisses the dialog that
        // reported it.
        ShoppingCart.getInstance().addProductItem(displayProduct);
        updatePayHereButton();
        dialog.dismiss();
    }

    @Override
    public void onFilteredProductList(DialogFragment dialog, DisplayProduct displayProductFound,
                                      int quantity) {
        // Adds the product with the quantity chosen in the attribute dialog, then refreshes and
        // dismisses as for custom products.
        ShoppingCart.getInstance().addProductItem(displayProductFound, quantity);
        updatePayHereButton();
        dialog.dismiss();
    }

    @Override
    public void onOrderNoteEntered(String orderNote) {
        // Empty text is stored as null, which onResume and the note dialog treat as no note.
        if (orderNote.isEmpty()) {
            btnOrderNote.setText(R.string.btn_order_note);
            ShoppingCart.getInstance().setOrderNote(null);
        } else {
            btnOrderNote.setText(orderNote);
            ShoppingCart.getInstance().setOrderNote(orderNote);
        }
    }

    @Override
    public void onCustomTabletIdEntered() {
        // Clears the order and starts the welcome screen once a custom tablet id is set. This
        // screen stays open.
        ShoppingCart.getInstance().clear();
        Intent standaloneIntent = new Intent(this, WelcomeActivity.class);
        startActivity(standaloneIntent);
    }

    /**
     * Shown by buildScreen when the menu or its tender options are missing; pressing OK finishes
     * the screen.
     */
    private void errorMessageLoadingMenu() {
        DialogHelper.showOKAlert(
                this,
                R.string.dialog_error_database_menu,
                R.string.dialog_error_title,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MenuActivity.this.finish();
                    }
                });
    }

    /**
     * Shows the item count with the plural string, given the count twice for form and value, and
     * shows the remaining balance in the cart's currency. The button is enabled only when the
     * count is above 0: with 2 items it is enabled, with 0 it is disabled.
     */
    private void updatePayHereButton() {
        payHereItems.setText(getResources().getQuantityString(R.plurals.btn_pay_here_items,
                ShoppingCart.getInstance().getItemsCounter(),
                ShoppingCart.getInstance().getItemsCounter()));
        payHereTotal.setText(DisplayPriceFormatter
                .format(ShoppingCart.getInstance().getRemainingBalance(),
                        ShoppingCart.getInstance().getShoppingCartCurrency()));

        if (ShoppingCart.getInstance().getItemsCounter() > 0) {
            btnPayHere.setEnabled(true);
        } else {
            btnPayHere.setEnabled(false);
        }
    }

    private void updateMenuData() {
        // Reads the menu back from the cart, so the cart's menu must be set first; this also
        // resets the field. The title combines the menu name with the stored user name, which is
        // empty when missing.
        menu = ShoppingCart.getInstance().getMenu();

        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String userName = preferences.getString("com.garbevia.bestring.pref.USER_NAME", "");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.text_client_user, menu.getName(), userName));
        }

        // The tab button is shown with a count only for tab-enabled menus and hidden otherwise.
        // The cloud tab service is started each time this runs with cloud tabs on.
        if (menu.isTabEnabled()) {
            btnTab.setVisibility(View.VISIBLE);
            TabDao tabDao = new TabDao(this);
            long tabsCount = tabDao.getTabsCount(menu.getId(), menu.getLocationId());
            if (menu.isCloudTabEnabled()) {
                CloudTabDao cloudTabDao = new CloudTabDao(this);
                tabsCount += cloudTabDao.getTabsCount(menu.getId(),
                        preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                Intent cloudTabServiceIntent = new Intent(this, CloudTabService.class);
                startService(cloudTabServiceIntent);
            }

            btnTab.setText(getString(R.string.btn_tabs_amount, tabsCount));
        } else {
            btnTab.setVisibility(View.GONE);
        }

        // Refills the categories, selects the first one and shows the first page of the first
        // category. get(0) needs at least one category with at least one page; an empty list
        // throws IndexOutOfBoundsException.
        categories.clear();
        categories.addAll(menu.getCategories());
        categoriesAdapter.setSelectedIndex(0);
        categoriesAdapter.notifyDataSetChanged();
        displayProducts.clear();
        displayProducts.addAll(
                menu.getCategories().get(0).getPages().get(0).getDisplayProducts());
        productsAdapter.notifyDataSetChanged();

        // Cashless lookup visibility follows the current menu's tender options once the options
        // menu exists.
        if (rfidLookupMenuItem != null) {
            if (!menu.getTenderTypes().isCashlessEnabled()) {
                rfidLookupMenuItem.setVisible(false);
            } else {
                rfidLookupMenuItem.setVisible(true);
            }
        }
    }

    public void syncMenu() {
        // Starts by emptying the cart, which is why the caller confirms when items are present.
        // Every response path below dismisses the progress dialog.
        onClearClick();
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this,
                getString(R.string.dlg_progress_synchronizing_menu));
        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
        // Company, location group, location and user ids come from preferences and default to 0;
        // the menu id comes from the cart. Locale.US keeps the %d digits in ASCII.
        String url = String.format(Locale.US,
                "/api/v5/companies/%d/menus/%d?locationGroupId=%d&locationId=%d&userId=%s",
                preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0),
                ShoppingCart.getInstance().getMenu().getId(),
                locationGroupId, locationId,
                String.valueOf(preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0)));

        // Volley delivers this callback on the main thread, so it may touch views and dialogs. The
        // update check runs before the response code is looked at.
        Response.Listener<MenuSyncResponse> listener = response -> {
            // The server requires a newer app build than version 91
            if (response.minApkVersion > 91) {
                progressDialog.dismiss();
                UpdateRequiredDialog.newInstance()
                        .show(getFragmentManager(), "UpdateRequiredDialog");
                return;
            }

            // On OK the location group is saved first. The warning then shows the first failing
            // check in this order: inactive group, invalid user, invalid location, location not
            // listed for this menu, archived menu. The warning is hidden only when all of them
            // pass. The menu data is saved in every one of these cases.
            if (response.code == FCSResponse.Code.OK) {
                LocationGroupDao locationGroupDao = new LocationGroupDao(MenuActivity.this);
                locationGroupDao.save(response.content.getLocationGroup());

                if (!response.content.getLocationGroup().isActive()) {
                    warningMessage = getString(R.string.msg_error_inactive_location_group);
                    warningMenuItem.setVisible(true);
                } else if (!response.content.isValidUser()) {
                    warningMessage = getString(R.string.msg_error_invalid_user);
                    warningMenuItem.setVisible(true);
                } else if (response.content.isValidLocation()) {
                    boolean validLocationForMenu = false;

                    // Looks for an option whose menu id is the cart's menu and whose location is
                    // the stored one. For example, an entry for menu 7 and location 3 matches when
                    // the cart holds menu 7 and location 3 is stored.
                    for (MenuLocationOptions options : response.content.getMenuLocationOptions()) {
                        if (options.getMenuId() == ShoppingCart.getInstance().getMenu().getId() &&
                                options.getLocationId() == locationId) {
                            validLocationForMenu = true;
                            break;
                        }
                    }

                    if (!validLocationForMenu) {
                        warningMessage = getString(R.string.msg_error_invalid_location);
                        warningMenuItem.setVisible(true);
                    } else {
                        if (response.content.getMenu().isArchived()) {
                            warningMessage = getString(R.string.dlg_error_menu_archived);
                            warningMenuItem.setVisible(true);
                        } else {
                            warningMenuItem.setVisible(false);
                        }
                    }
                } else {
                    warningMessage = getString(R.string.msg_error_invalid_location);
                    warningMenuItem.setVisible(true);
                }

                SharedPreferences.Editor editor = preferences.edit();
                // Stores the location group's reverse UID flag and removes the two setup keys in
                // the same edit.
                editor.putBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED",
                        response.content.getLocationGroup().isReverseUIDEnabled())
                        .remove("com.garbevia.bestring.pref.EMV_SETUP")
                        .remove("com.garbevia.bestring.pref.ORDER_SENDING_SETUP");
                editor.apply();

                // Each option's tender types are tagged with that option's menu and location ids
                // before saving. buildScreen and reloadMenuInShoppingCart later look them up by
                // exactly that pair.
                MenuDao menuDao = new MenuDao(this);
                menuDao.save(response.content.getMenu());
                List<TenderTypeOptions> tenderTypeOptionsList = new ArrayList<>();
                for (MenuLocationOptions options : response.content.getMenuLocationOptions()) {
                    options.getTenderTypes().setMenuId(options.getMenuId());
                    options.getTenderTypes().setLocationId(options.getLocationId());
                    tenderTypeOptionsList.add(options.getTenderTypes());
                }
                TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(this);
                tenderTypeOptionsDao.saveList(tenderTypeOptionsList);

                // Rebuilds the cart's menu from the rows just saved, before the new timestamp is
                // stored.
                reloadMenuInShoppingCart();

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // Keeps the server timestamp from this response and resets the order counter to 1.
                preferencesEditor.putLong("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                preferencesEditor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                preferencesEditor.apply();

                progressDialog.dismiss();
                DialogHelper.showOKAlert(this, R.string.dlg_msg_sync_menu_success,
                        R.string.dlg_title_sync_menu_success);
            } else if (response.code == FCSResponse.Code.UP_TO_DATE) {
                progressDialog.dismiss();
                // Not an error: the dialog names the current menu.
                DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_up_to_date, menu.getName()),
                        R.string.dlg_title_up_to_date);
            } else {
                // Any other code logs the server message and shows a generic failure.
                Log.e(TAG, "Server message: " + response.message);
                progressDialog.dismiss();
                DialogHelper.showOKAlert(this, R.string.dlg_msg_sync_menu_failed,
                        R.string.dlg_title_sync_menu_failed);
            }
        };

        Response.ErrorListener errorListener = error -> {
            // Network or parse failures land here and are shown through the Volley error dialog.
            Log.e(TAG, error.toString());
            progressDialog.dismiss();
            DialogHelper.showVolleyError(this, error);
        };

        VolleyManager.executeNewGsonRequest(Request.Method.GET, url, MenuSyncResponse.class, listener, errorListener);
    }

    private void reloadMenuInShoppingCart() {
        // The menu id is read from the cart's current menu before that menu is replaced. Clearing
        // first drops the order lines.
        ShoppingCart.getInstance().clear();
        MenuDao menuDao = new MenuDao(this, FetchType.EAGER);
        Menu menuExample = new Menu();
        long menuId = ShoppingCart.getInstance().getMenu().getId();
        menuExample.setId(menuId);
        // Loads the menu just saved, eagerly, and attaches the stored location and its tender
        // options before putting it in the cart.
        Menu menu = menuDao.findOneByExample(menuExample);
        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
        TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(this);
        TenderTypeOptions tenderTypeOptionsExample = new TenderTypeOptions();
        tenderTypeOptionsExample.setLocationId(locationId);
        tenderTypeOptionsExample.setMenuId(menuId);
        TenderTypeOptions tenderTypeOptions =
                tenderTypeOptionsDao.findOneByExample(tenderTypeOptionsExample);

        menu.setLocationId(locationId);
        menu.setTenderTypes(tenderTypeOptions);
        ShoppingCart.getInstance().setMenu(menu);

        LocationGroupDao locationGroupDao = new LocationGroupDao(this);
        LocationGroup locationGroupExample = new LocationGroup();
        locationGroupExample.setId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        LocationGroup locationGroup = locationGroupDao.findOneByExample(locationGroupExample);
        // Tip settings are taken again, since the sync may have saved a changed location group.
        ShoppingCart.getInstance().setFixedTipEnabled(locationGroup.isFixedTipEnabled());
        ShoppingCart.getInstance().setFixedTipPercentage(locationGroup.getFixedTipPercentage());

        // Reads menu.getOrderSendingType() here, where onResume and onCreateOptionsMenu use
        // getLocalOrderSendingType(this).
        OrderSendingType orderSendingType = menu.getOrderSendingType();
        if (orderSendingType == OrderSendingType.REAL_TIME) {
            sendingTypeMenuItem.setTitle(R.string.action_real_time);
        } else if (orderSendingType == OrderSendingType.BATCH) {
            sendingTypeMenuItem.setTitle(R.string.action_batch);
        } else {
            sendingTypeMenuItem.setTitle(R.string.action_auto);
        }

        // Registers the receiver if the synced menu now has cloud tabs and none is registered;
        // onPause will unregister it as usual.
        if (menu.isTabEnabled() && menu.isCloudTabEnabled() && tabCountListener == null) {
            tabCountListener = getTabCountReceiver();
            IntentFilter intentFilter = new IntentFilter("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT");
            registerReceiver(tabCountListener, intentFilter);
        }

        // The standalone item follows the synced menu, in both directions.
        if (menu.isStandaloneEnabled()) {
            standaloneMenuItem.setVisible(true);
        } else {
            standaloneMenuItem.setVisible(false);
        }

        // Called last because it reads the menu set into the cart above and redraws the lists from
        // it.
        updateMenuData();
    }

    /**
     * Builds a receiver for the cloud tab count broadcast. On each broadcast it recounts from the
     * database: local tabs only for tab-enabled menus, and cloud tabs always. It reads the menu
     * field at receive time, so it follows a reloaded menu, and does nothing while the button or
     * the menu is null.
     */
    private BroadcastReceiver getTabCountReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (btnTab != null && menu != null) {
                    long tabsCount = 0;
                    if (menu.isTabEnabled()) {
                        TabDao tabDao = new TabDao(context);
                        tabsCount += tabDao.getTabsCount(menu.getId(), menu.getLocationId());
                    }
                    CloudTabDao cloudTabDao = new CloudTabDao(context);
                    SharedPreferences preferences =
                            getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                    tabsCount += cloudTabDao.getTabsCount(menu.getId(),
                            preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                    btnTab.setText(getString(R.string.btn_tabs_amount, tabsCount));
                }
            }
        };
    }
}
