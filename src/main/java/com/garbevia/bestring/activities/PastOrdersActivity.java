/*
 * Lets a user browse orders stored on the device, inspect one, and void, email or reprint it.
 * getPastOrdersList reads orders from the local DAO 20 at a time, and the list grows as the user
 * scrolls to its bottom. The drawer's filters (card name, last four, email, tag UID, date range)
 * and the All/Orders/Tabs buttons are copied into fields that getPastOrdersList reads on every
 * fetch. Tapping a row parses the stored order JSON into the detail pane and enables the void,
 * email and print buttons, which all act on selectedHistoricalOrder. Voids go to the order server
 * and are saved locally as batched voids when the request fails. A broadcast receiver, registered
 * only between onResume and onPause, fills the UID filter from tag reads while that filter is
 * armed.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.OrderItemAdapter;
import com.garbevia.bestring.adapters.PastOrderPaymentsAdapter;
import com.garbevia.bestring.adapters.PastOrdersAdapter;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.ChooseReceiptTypeDialog;
import com.garbevia.bestring.dialogs.DatePickerDialog;
import com.garbevia.bestring.dialogs.SendEmailOrderDialog;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.HistoricalOrderType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.HistoricalOrderPayment;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentMagTek;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.SponsorLoadedFundsInformation;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.webservices.responses.VoidOrderResponse;
import com.garbevia.tools.devices.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as its own listener for the date picker, email and receipt-type dialogs and for list
 * scrolling, so those dialogs and the list deliver their results straight into the callback
 * methods below.
 */
public class PastOrdersActivity extends BaseActivity
        implements DatePickerDialog.DatePickerDialogListener,
        SendEmailOrderDialog.SendEmailOrderDialogListener,
        AbsListView.OnScrollListener,
        ChooseReceiptTypeDialog.ChooseReceiptTypeListener {

    private static final String TAG = PastOrdersActivity.class.getName();

    /**
     * Page size passed to the DAO; a page shorter than this, but not empty, is taken as the last
     * page.
     */
    private static final int LIMIT = 20;
    /**
     * Step added to offset after each fetch; it equals LIMIT, so consecutive pages start at 0, 20,
     * 40 and neither overlap nor skip rows.
     */
    private static final int OFFSET_SIZE = 20;
    /**
     * Set by getPastOrdersList after every fetch; onScroll asks for another page only while this
     * is true.
     */
    private boolean loadMoreOrders;
    /**
     * Row index where the next fetch starts; every path that rebuilds the list from scratch resets
     * it to 0 first.
     */
    private int offset = 0;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @BindView(R.id.left_drawer)
    ScrollView leftDrawer;

    @BindView(R.id.cc_name_filter)
    CheckBox ccNameFilter;
    @BindView(R.id.cc_name_filter_input)
    EditText ccNameFilterInput;
    @BindView(R.id.cc_last_four_filter)
    CheckBox ccLastFourFilter;
    @BindView(R.id.cc_last_four_filter_input)
    EditText ccLastFourFilterInput;
    @BindView(R.id.email_filter)
    CheckBox emailFilter;
    @BindView(R.id.email_filter_input)
    EditText emailFilterInput;
    @BindView(R.id.date_filter_value)
    TextView dateFilterView;
    @BindView(R.id.uid_filter)
    CheckBox uidFilter;
    @BindView(R.id.uid_filter_value)
    TextView uidFilterView;

    @BindView(R.id.btn_all_orders)
    Button btnAllOrders;

    @BindView(R.id.btn_regular_orders)
    Button btnRegularOrders;

    @BindView(R.id.btn_cloud_tabs)
    Button btnCloudTabs;

    @BindView(R.id.past_orders_list)
    ListView pastOrdersListView;

    @BindView(R.id.order_items_list)
    ListView itemsListView;
    @BindView(R.id.payments_view)
    RecyclerView paymentsListView;

    @BindView(R.id.order_id)
    TextView orderIdView;
    @BindView(R.id.order_note)
    TextView orderNoteView;
    @BindView(R.id.order_note_label)
    TextView orderNoteLabel;
    @BindView(R.id.order_subtotal)
    TextView subtotalView;
    @BindView(R.id.order_tips)
    TextView tipView;
    @BindView(R.id.order_total_taxes)
    TextView taxesView;
    @BindView(R.id.order_total)
    TextView totalView;
    @BindView(R.id.order_date)
    TextView dateView;
    @BindView(R.id.order_status)
    TextView statusView;
    @BindView(R.id.order_type)
    TextView orderTypeView;

    @BindView(R.id.btn_void)
    Button btnVoid;
    @BindView(R.id.btn_send_email)
    Button btnSendEmail;
    @BindView(R.id.btn_print)
    Button btnPrint;

    @BindView(R.id.order_summary)
    GridLayout summaryGrid;

    private PastOrdersAdapter pastOrdersAdapter;
    private OrderItemAdapter orderItemsAdapter;
    private PastOrderPaymentsAdapter pastOrderPaymentsAdapter;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Order shown in the detail pane; null until a row is tapped, which is why the void, email and
     * print helpers check it before acting.
     */
    private HistoricalOrder selectedHistoricalOrder;

    /**
     * The three backing lists are owned by their adapters and are cleared and refilled in place,
     * so each adapter keeps the same list instance and only needs notifyDataSetChanged.
     */
    private List<OrderItem> orderItems;
    private List<HistoricalOrder> pastOrders;
    private List<HistoricalOrderPayment> payments;

    /**
     * Active search filters, null when not applied; only the search button sets them, so editing
     * the drawer has no effect on fetches until it is pressed.
     */
    private String creditCardName, creditCardLastFour, email, uid;
    /**
     * Date range bounds in epoch milliseconds; 0 means unset, and the range is applied only when
     * both bounds are non-zero.
     */
    private long startTimestamp, endTimestamp;

    private NfcAdapter mNfcAdapter;
    /**
     * True while the UID filter is armed; the drawer toggle and the UID checkbox set and clear it.
     */
    private boolean waitingForUid;

    /**
     * Chooses which order types the list shows: ALL passes no type filter, ORDERS selects REGULAR,
     * and TABS selects CLOUD and LOCAL.
     */
    private enum SearchFilter {
        ALL,
        ORDERS,
        TABS
    }

    private SearchFilter searchFilter;

    /**
     * Receives tag reads broadcast by the device reader and places the UID in the UID filter view.
     */
    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads are dropped unless the UID filter is armed, so tags scanned while the drawer
            // is closed change nothing.
            if (!waitingForUid) return;
            String uid = intent.getStringExtra("com.garbevia.tools.device.EXTRA_UID");

            // A missing UID, or one of four characters or fewer, is treated as a bad read and
            // reported instead of shown.
            if (uid != null && uid.length() > 4) {
                uidFilterView.setText(uid);
            } else {
                DialogHelper.showOKAlert(PastOrdersActivity.this,
                        R.string.dlg_msg_bad_tag_read,
                        R.string.dlg_title_bad_tag_read);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_past_orders;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_past_order;
    }

    /**
     * Binds the views, loads the first page of orders, builds the adapters, drawer toggle and
     * action bar, and decides whether printing is offered.
     */
    @Override
    protected void buildScreen() {
        // Must run before any bound view field is used, since every @BindView field is null until
        // then.
        ButterKnife.bind(this);

        // Default filter for all orders/tabs
        searchFilter = SearchFilter.ALL;
        btnAllOrders.setSelected(true);

        // Past orders list
        this.pastOrders = getPastOrdersList();
        this.pastOrdersAdapter = new PastOrdersAdapter(this, R.layout.item_past_order, this.pastOrders);
        this.pastOrdersListView.setAdapter(this.pastOrdersAdapter);
        this.pastOrdersListView.setOnItemClickListener((parent, view, position, id) -> {
            this.selectedHistoricalOrder = this.pastOrdersAdapter.getItem(position);
            onPastOrderSelected();
        });
        this.pastOrdersListView.setOnScrollListener(this);

        // Items of the selected order
        this.orderItems = new ArrayList<>();
        // The location group id defaults to 0 when none is stored; if no group matches, the
        // default cash discount label stays in use.
        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        LocationGroupDao locationGroupDao = new LocationGroupDao(this);
        LocationGroup locationGroup = new LocationGroup();
        locationGroup.setId(sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        LocationGroup locationGroupResult = locationGroupDao.findOneByExample(locationGroup);
        String cashName = getString(R.string.discount_type_cash_discount);
        if (locationGroupResult != null && locationGroupResult.isCashDiscountDisplayNameEnabled())
            cashName = locationGroupResult.getCashDiscountDisplayName();
        this.orderItemsAdapter = new OrderItemAdapter(this, R.layout.item_order_item, this.orderItems, cashName, false);
        this.itemsListView.setAdapter(this.orderItemsAdapter);

        // Payments of the selected order
        this.paymentsListView.setHasFixedSize(true);
        // Payments of one order are laid out side by side in a horizontal strip.
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.paymentsListView.setLayoutManager(llm);
        this.payments = new ArrayList<>();
        this.pastOrderPaymentsAdapter = new PastOrderPaymentsAdapter(this, this.payments);
        this.paymentsListView.setAdapter(pastOrderPaymentsAdapter);

        drawerLayout.closeDrawer(leftDrawer);
        // Besides syncing the home icon, the toggle arms the UID filter when the drawer opens with
        // the UID box checked and disarms it when the drawer closes, so tag reads only land while
        // the drawer is visible.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                waitingForUid = false;
                // Closes any keyboard left open by the drawer's text filters.
                hideSoftKeyboard();
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();

                if(uidFilter.isChecked()){
                    waitingForUid = true;
                }
            }
        };

        drawerLayout.addDrawerListener(mDrawerToggle);

        // Change action bar subtitle to show location name
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.toolbar_order_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            long locId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
            LocationDao locationDao = new LocationDao(this);
            Location loc = new Location();
            loc.setId(locId);
            Location location = locationDao.findOneByExample(loc);

            if (location != null) {
                actionBar.setSubtitle(location.getName());
            }
        }

        // Print button shown if a printer is configured and receipts are enabled at the menu
        if ( ReceiptPrinterManager.isPrinterConfigured(this) &&
                ShoppingCart.getInstance().getMenu().getReceiptOptions().isEnabled() ) {
            btnPrint.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            btnPrint.setVisibility(View.INVISIBLE);
        }

        // Null on devices without NFC; onResume and onPause check for null before using foreground
        // dispatch.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Starts the device readers and registers the tag receiver each time the screen comes to
        // the front; onPause undoes each of these steps, so the receiver is not left registered
        // while the screen is paused.
        FCSDeviceManager.refresh(false);

        if(mNfcAdapter != null)
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);

        FCSDeviceManager.startUHFReader();
        registerReceiver(rfidReceiver, new IntentFilter("com.garbevia.tools.device.RFID_TAG_READ"));
    }

    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(rfidReceiver);

        if(mNfcAdapter != null)
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);

        FCSDeviceManager.stopUHFReader();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first look at the item, so the home icon opens or closes the
        // drawer instead of reaching the back handling below.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.action_back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btn_date_picker)
    protected void onDatePickerClick() {
        DatePickerDialog.newInstance().show(getFragmentManager(), DatePickerDialog.class.getSimpleName());
    }

    @OnClick(R.id.btn_search)
    protected void onSearchPastOrdersClick() {
        // Filters are read from the drawer only here: each starts as null and is set only when its
        // box is checked and its text is not blank.
        this.drawerLayout.closeDrawer(this.leftDrawer);

        this.creditCardName = null;
        this.creditCardLastFour = null;
        this.email = null;
        this.uid = null;

        if (this.ccNameFilter.isChecked() && !this.ccNameFilterInput.getText().toString().trim().isEmpty()) {
            this.creditCardName = this.ccNameFilterInput.getText().toString().trim();
        }
        if (this.ccLastFourFilter.isChecked() && !this.ccLastFourFilterInput.getText().toString().trim().isEmpty()) {
            this.creditCardLastFour = this.ccLastFourFilterInput.getText().toString().trim();
        }
        if (this.emailFilter.isChecked() && !this.emailFilterInput.getText().toString().trim().isEmpty()) {
            // Email and UID keep their text as entered; trim is used only for the blank check,
            // while name and last four are stored trimmed.
            this.email = this.emailFilterInput.getText().toString();
        }
        if (this.uidFilter.isChecked() && !this.uidFilterView.getText().toString().trim().isEmpty()) {
            this.uid = this.uidFilterView.getText().toString();
        }

        // Resetting offset before the fetch makes the search start at page one; the list is
        // refilled in place so the adapter keeps its backing list.
        this.offset = 0;
        this.pastOrders.clear();
        this.pastOrders.addAll(getPastOrdersList());

        pastOrdersAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.cc_name_filter)
    void onNameFilterClick() {
        // Checking a filter box enables and focuses its input and shows the keyboard; unchecking
        // disables the input and clears its text, so the next search can't pick up an old value.
        if (this.ccNameFilter.isChecked()) {
            this.ccNameFilterInput.setEnabled(true);
            this.ccNameFilterInput.requestFocus();
            showSoftKeyboard();
        } else {
            this.ccNameFilterInput.setEnabled(false);
            this.ccNameFilterInput.setText("");
            hideSoftKeyboard();
        }
    }

    @OnClick(R.id.cc_last_four_filter)
    void onLastFourFilterClick() {
        if (this.ccLastFourFilter.isChecked()) {
            this.ccLastFourFilterInput.setEnabled(true);
            this.ccLastFourFilterInput.requestFocus();
            showSoftKeyboard();
        } else {
            this.ccLastFourFilterInput.setEnabled(false);
            this.ccLastFourFilterInput.setText("");
            hideSoftKeyboard();
        }
    }

    @OnClick(R.id.email_filter)
    void onEmailFilterClick() {
        if (this.emailFilter.isChecked()) {
            this.emailFilterInput.setEnabled(true);
            this.emailFilterInput.requestFocus();
            showSoftKeyboard();
        } else {
            this.emailFilterInput.setEnabled(false);
            this.emailFilterInput.setText("");
            hideSoftKeyboard();
        }
    }

    @OnClick(R.id.uid_filter)
    void onUidFilterClick() {
        // The UID filter has no typing; checking it only arms waitingForUid, so the receiver fills
        // the view from the next tag read.
        if (this.uidFilter.isChecked()) {
            this.uidFilterView.setEnabled(true);
            this.uidFilterView.requestFocus();
            this.waitingForUid = true;
        } else {
            this.uidFilterView.setEnabled(false);
            this.uidFilterView.setText("");
            this.waitingForUid = false;

        }
    }

    @OnClick(R.id.btn_clear_filters)
    void onClearFiltersClick() {
        // Resets the drawer controls only; the stored filter fields and the list keep their values
        // until the next search, which then finds every text filter unset.
        this.emailFilter.setChecked(false);
        this.emailFilterInput.setEnabled(false);
        this.emailFilterInput.setText("");

        this.ccNameFilter.setChecked(false);
        this.ccNameFilterInput.setEnabled(false);
        this.ccNameFilterInput.setText("");

        this.ccLastFourFilter.setChecked(false);
        this.ccLastFourFilterInput.setEnabled(false);
        this.ccLastFourFilterInput.setText("");

        this.uidFilter.setChecked(false);
        this.uidFilterView.setEnabled(false);
        this.uidFilterView.setText("");

        this.dateFilterView.setText("");
        // Zero marks the date range as unset for getPastOrdersList.
        this.startTimestamp = 0;
        this.endTimestamp = 0;

        this.waitingForUid = false;

        hideSoftKeyboard();
    }

    @OnClick(R.id.btn_void)
    void onVoidClick() {
        // The void runs only after the manager code configured on the menu is entered in the
        // dialog, whose success callback calls voidSelectedOrder.
        String code = ShoppingCart.getInstance().getMenu().getManagerCode();
        AdminCodeEntryDialog.newInstance(
                code,
                R.string.dlg_title_manager_code,
                getString(R.string.manager_code),
                (fragment) -> voidSelectedOrder()
        ).show(this.getFragmentManager(), AdminCodeEntryDialog.class.getSimpleName());
    }

    @OnClick(R.id.btn_send_email)
    void onSendEmailClick() {
        this.sendSelectedOrderByEmail();
    }

    @OnClick(R.id.btn_print)
    void onPrintClick() {
        this.chooseReceiptCopy();
    }

    /**
     * Switching type resets paging and reloads page one with the new type filter; the three type
     * buttons differ only in which button is selected and in the value given to searchFilter.
     */
    @OnClick(R.id.btn_all_orders)
    void onAllClick() {
        btnAllOrders.setSelected(true);
        btnRegularOrders.setSelected(false);
        btnCloudTabs.setSelected(false);
        searchFilter = SearchFilter.ALL;
        offset = 0;

        // Setting the same adapter again makes the ListView reset its state, so the reloaded list
        // is shown from the top.
        pastOrdersListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        pastOrdersListView.setAdapter(pastOrdersListView.getAdapter());

        this.pastOrders.clear();
        this.pastOrders.addAll(getPastOrdersList());

        pastOrdersAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.btn_regular_orders)
    void onOrdersClick() {
        btnAllOrders.setSelected(false);
        btnRegularOrders.setSelected(true);
        btnCloudTabs.setSelected(false);
        searchFilter = SearchFilter.ORDERS;
        offset = 0;

        pastOrdersListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        pastOrdersListView.setAdapter(pastOrdersListView.getAdapter());

        this.pastOrders.clear();
        this.pastOrders.addAll(getPastOrdersList());

        pastOrdersAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.btn_cloud_tabs)
    void onTabsClick() {
        btnAllOrders.setSelected(false);
        btnRegularOrders.setSelected(false);
        btnCloudTabs.setSelected(true);
        searchFilter = SearchFilter.TABS;
        offset = 0;

        pastOrdersListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        pastOrdersListView.setAdapter(pastOrdersListView.getAdapter());

        this.pastOrders.clear();
        this.pastOrders.addAll(getPastOrdersList());

        pastOrdersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSendEmailOrderClick(String email) {
        ProgressDialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_sending_email));

        Map<String, Object> payload = new HashMap<>();
        payload.put("email", email);

        // The order id is placed in the path, so order 123 gives /api/v1/orders/123/sendEmail.
        String endpoint = String.format(Locale.US, "/api/v1/orders/%s/sendEmail", this.selectedHistoricalOrder.getOrderId());
        VolleyManager.executeOrderServerRequest(Request.Method.PUT, endpoint, GenericResponse.class, payload,
                (response) -> {
                    dialog.dismiss();
                    // A reply that arrives but isn't OK is logged and reported as a failure;
                    // transport errors go to the error lambda and its Volley error dialog.
                    if (response.code == FCSResponse.Code.OK )  {
                        DialogHelper.showOKAlert(this,
                                R.string.dlg_msg_send_email_success,
                                R.string.dlg_title_send_email_success);
                    } else {
                        Log.e(TAG, "Server message: " + response.message);
                        DialogHelper.showOKAlert(this,
                                R.string.dlg_msg_send_email_failed,
                                R.string.dlg_title_send_email_failed);
                    }
                },
                (error) -> {
                    dialog.dismiss();
                    DialogHelper.showVolleyError(this, error);
                });
    }

    @Override
    public void onMerchantCopySelected() {
        // Only print merchant copy
        ReceiptOptions ro = ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        ro.setCustomerCopies(0);
        ro.setMerchantCopies(1);

        // The printed order is parsed from the stored JSON and its payments are then rebuilt from
        // the displayed payment rows, which already exclude NO_PAYMENT_NEEDED rows.
        Order order = new Gson().fromJson(this.selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(order, this.payments);
        printOrder(order, ro);
    }

    @Override
    public void onCustomerCopySelected() {
        // Only print customer copy
        ReceiptOptions ro = ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        ro.setCustomerCopies(1);
        ro.setMerchantCopies(0);

        Order order = new Gson().fromJson(this.selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(order, this.payments);
        printOrder(order, ro);
    }

    @Override
    public void onBothReceiptsSelected() {
        // Print one customer and one merchant copy
        ReceiptOptions ro = ShoppingCart.getInstance().getMenu().getReceiptOptions().clone();
        ro.setCustomerCopies(1);
        ro.setMerchantCopies(1);

        Order order = new Gson().fromJson(this.selectedHistoricalOrder.getOrderJson(), Order.class);
        restoreOrderPayments(order, this.payments);
        printOrder(order, ro);
    }

    /**
     * Turns the picked dates into an inclusive range from midnight of the first date to the last
     * millisecond of the last date, in the device's time zone. Picking a single day gives a range
     * 86,399,999 ms wide. The list is read at its first and last index, so it must hold at least
     * one date, and the range applies only at the next search.
     */
    @Override
    public void onDatePickerPositiveClick(List<Date> datesList) {
        // First date should have 00:00:00 as time
        Calendar firstDate = Calendar.getInstance();
        firstDate.setTime(datesList.get(0));

        firstDate.set(Calendar.HOUR_OF_DAY, 00);
        firstDate.set(Calendar.MINUTE, 00);
        firstDate.set(Calendar.SECOND, 00);
        firstDate.set(Calendar.MILLISECOND, 0);

        this.startTimestamp = firstDate.getTimeInMillis();

        // Last date should have 23:59:59 as time
        Calendar lastDate = Calendar.getInstance();
        lastDate.setTime(datesList.get(datesList.size()-1));

        lastDate.set(Calendar.HOUR_OF_DAY, 23);
        lastDate.set(Calendar.MINUTE, 59);
        lastDate.set(Calendar.SECOND, 59);
        lastDate.set(Calendar.MILLISECOND, 999);
        this.endTimestamp   = lastDate.getTimeInMillis();

        // The view shows the first and last day on two lines as year-month-day.
        String dateRange = DateFormat.format("yyyy-MM-dd", firstDate).toString()
                + "\n"
                + DateFormat.format("yyyy-MM-dd", lastDate).toString();

        dateFilterView.setText(dateRange);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fetches the next page once the last row is visible. totalItemCount != 0 keeps an empty
        // list from fetching, and loadMoreOrders stops fetching after a short page. With 20 rows
        // and rows 12 to 19 visible, 12 + 8 == 20, so the page at offset 20 is appended.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && loadMoreOrders) {
            this.pastOrders.addAll(this.pastOrders.size(), getPastOrdersList());
            pastOrdersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the detail pane from two sources: totals, note and items come from the parsed order
     * JSON, while id, status, type, time and payments come from the HistoricalOrder row.
     */
    private void onPastOrderSelected() {
        Order order = new Gson().fromJson(this.selectedHistoricalOrder.getOrderJson(), Order.class);
        orderIdView.setText(String.valueOf(selectedHistoricalOrder.getOrderId()));

        if (order.getOrderNote() != null && !order.getOrderNote().isEmpty()) {
            this.orderNoteView.setText(order.getOrderNote());
            this.orderNoteView.setVisibility(View.VISIBLE);
            this.orderNoteLabel.setVisibility(View.VISIBLE);
        } else {
            this.orderNoteView.setVisibility(View.GONE);
            this.orderNoteLabel.setVisibility(View.GONE);
        }

        statusView.setText(this.selectedHistoricalOrder.getStatus().toString());

        // The stored timestamp is shown in the device's default locale and time zone, with a
        // 24-hour clock.
        java.text.DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        Date dateObject = new Date(this.selectedHistoricalOrder.getTimestamp());
        dateView.setText(sdf.format(dateObject));

        // All four amounts are formatted with the current menu's currency, not with a currency
        // stored on the order.
        subtotalView.setText(DisplayPriceFormatter.format(order.getSubtotal(),
                ShoppingCart.getInstance().getMenu().getCurrency()));
        tipView.setText(DisplayPriceFormatter.format(order.getTip(),
                ShoppingCart.getInstance().getMenu().getCurrency()));
        taxesView.setText(DisplayPriceFormatter.format(order.getTaxesTotal(),
                ShoppingCart.getInstance().getMenu().getCurrency()));
        totalView.setText(DisplayPriceFormatter.format(order.getGrandTotal(),
                ShoppingCart.getInstance().getMenu().getCurrency()));

        orderTypeView.setText(this.selectedHistoricalOrder.getType().toString());

        // Update order items
        this.orderItems.clear();
        this.orderItems.addAll(order.getItems());
        this.orderItemsAdapter.notifyDataSetChanged();

        // Update payments
        this.payments.clear();
        // Payments of type NO_PAYMENT_NEEDED are dropped before display; this filtered list is
        // also what printing later rebuilds payments from.
        this.payments.addAll(filterPayments(this.selectedHistoricalOrder.getPayments()));
        this.pastOrderPaymentsAdapter.notifyDataSetChanged();

        // Show order summary
        this.summaryGrid.setVisibility(View.VISIBLE);

        this.btnSendEmail.setEnabled(true);
        this.btnPrint.setEnabled(true);

        // Enable void button only if the order
        // is not voided already
        if (this.selectedHistoricalOrder.getStatus() == OrderStatus.VOIDED
                || this.selectedHistoricalOrder.getStatus() == OrderStatus.VOID_SENT
                || this.selectedHistoricalOrder.getStatus() == OrderStatus.VOID_BATCHED) {
            // VOID_SENT and VOID_BATCHED count as already voided alongside VOIDED, so a void can't
            // be started twice for the same order.
            this.btnVoid.setEnabled(false);
        } else {
            this.btnVoid.setEnabled(true);
        }

        this.btnSendEmail.setEnabled(true);
    }

    /**
     * Fetches one page for the current filters and advances offset by OFFSET_SIZE, so each call
     * returns the following page; callers that want page one must set offset to 0 first.
     */
    private List<HistoricalOrder> getPastOrdersList() {
        HistoricalOrderDao dao = new HistoricalOrderDao(this, FetchType.EAGER);
        List<HistoricalOrder> pastOrders;

        // The search query runs when any text or UID filter is set, a type other than ALL is
        // chosen, or both date bounds are set; otherwise the plain query for the menu's location
        // and menu id runs.
        if (this.creditCardName != null || this.creditCardLastFour != null ||
                this.email != null || this.uid != null ||
                this.searchFilter != SearchFilter.ALL ||
                (this.startTimestamp != 0L && this.endTimestamp != 0L)) {

            // Null means no type restriction, which is the ALL case.
            List<HistoricalOrderType> filters = null;

            if (this.searchFilter == SearchFilter.TABS) {
                filters = new ArrayList<>();
                filters.add(HistoricalOrderType.CLOUD);
                filters.add(HistoricalOrderType.LOCAL);
            } else if (this.searchFilter == SearchFilter.ORDERS) {
                filters = new ArrayList<>();
                filters.add(HistoricalOrderType.REGULAR);
            }

            pastOrders = dao.getSearchPastOrders(
                    ShoppingCart.getInstance().getMenu().getLocationId(),
                    ShoppingCart.getInstance().getMenu().getId(),
                    this.email, this.creditCardName, this.creditCardLastFour, this.uid, this.startTimestamp, this.endTimestamp, LIMIT, this.offset, filters
            );
        } else {
            pastOrders = dao.getPastOrders(
                    ShoppingCart.getInstance().getMenu().getLocationId(),
                    ShoppingCart.getInstance().getMenu().getId(),
                    LIMIT, this.offset
            );
        }

        // A short, non-empty page ends paging and shows a toast; a full page or an empty one
        // leaves loadMoreOrders true. A fetch that returns 13 rows, for example, shows the toast
        // and stops scroll loading.
        if (pastOrders.size() < LIMIT && pastOrders.size() != 0) {
            Toast toast = Toast.makeText(this, R.string.txt_no_more_results, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM| Gravity.START, 70, 10);
            toast.show();
            loadMoreOrders = false;
        } else {
            loadMoreOrders = true;
        }

        // Offset advances even when the page is short or empty.
        this.offset = this.offset + OFFSET_SIZE;

        return pastOrders;
    }

    /**
     * Replaces the order's payments with objects built from the historical payment rows, choosing
     * the payment class by tender type. If the list is null or empty, the payments parsed from the
     * JSON are left unchanged.
     */
    private void restoreOrderPayments(Order order, List<HistoricalOrderPayment> payments) {
        if (payments != null && payments.size() > 0) {
            // Rebuild the order payments from the stored historical payments
            order.setPayments(new ArrayList<>());

            for (HistoricalOrderPayment orderPayment : payments) {
                // Tender types without a case here are skipped and do not appear on the rebuilt
                // order.
                switch (orderPayment.getType()) {
                    case COUPON_VARIABLE_VALUE: {
                        OrderPayment payment = new OrderPayment();
                        payment.setType(TenderType.COUPON_VARIABLE_VALUE);
                        payment.setEmail(orderPayment.getEmail());
                        payment.setAmount(orderPayment.getAmount());
                        order.getPayments().add(payment);
                        break;
                    }
                    case CASH:
                    case FAST_CASH: {
                        OrderPayment payment = new OrderPayment();
                        payment.setType(orderPayment.getType());
                        payment.setEmail(orderPayment.getEmail());
                        payment.setAmount(orderPayment.getAmount());
                        order.getPayments().add(payment);
                        break;
                    }
                    case CREDIT_MANUAL:
                    case CREDIT_SWIPE: {
                        OrderPaymentMagTek payment = new OrderPaymentMagTek();
                        payment.setType(orderPayment.getType());
                        payment.setAmount(orderPayment.getAmount());
                        payment.setEmail(orderPayment.getEmail());
                        payment.setSignature(orderPayment.getSignature());

                        payment.setCreditCardInfo(new CreditCardInfo());
                        payment.getCreditCardInfo().setLastFour(orderPayment.getCreditCardLastFour());
                        // Cardholder name is stored encrypted
                        try {
                            // The stored name is encrypted with keys read from the resources under
                            // "keys" before it is placed on the card info; if the keys can't be
                            // loaded, the exception is logged and reported and the payment is
                            // added without a name.
                            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
                            payment.getCreditCardInfo().setCardholderName(
                                    crypter.encrypt(orderPayment.getCreditCardName())
                            );
                        } catch (KeyczarException kEx) {
                            Log.d(TAG, "Couldn't load Keyczar keys", kEx);
                            FirebaseCrashlytics.getInstance().recordException(kEx);
                        }
                        order.getPayments().add(payment);
                        break;
                    }
                    case OPEN_LOOP: {
                        OrderPaymentOpenLoop payment = new OrderPaymentOpenLoop();
                        payment.setType(orderPayment.getType());
                        payment.setAmount(orderPayment.getAmount());
                        payment.setSignature(orderPayment.getSignature());
                        payment.setEmail(orderPayment.getEmail());

                        // The open-loop payment carries only the card UID from the stored row,
                        // inside a new information object.
                        payment.setOpenLoopInformation(new OpenLoopInformation());
                        payment.getOpenLoopInformation().setUid(orderPayment.getUid());

                        order.getPayments().add(payment);

                        break;
                    }
                    case SPONSOR_LOADED_FUNDS: {
                        OrderPaymentSponsorLoadedFunds payment = new OrderPaymentSponsorLoadedFunds();
                        payment.setType(orderPayment.getType());
                        payment.setAmount(orderPayment.getAmount());
                        payment.setEmail(orderPayment.getEmail());

                        // Sponsor payments carry the UID, sponsor id and sponsor name copied from
                        // the stored row.
                        payment.setSponsorLoadedFundsInformation(new SponsorLoadedFundsInformation());
                        payment.getSponsorLoadedFundsInformation().setUid(orderPayment.getUid());
                        payment.getSponsorLoadedFundsInformation().setSponsorId(orderPayment.getSponsorId());
                        payment.getSponsorLoadedFundsInformation().setSponsorName(orderPayment.getSponsorName());
                        order.getPayments().add(payment);
                        break;
                    }
                    case PATRON_LOADED_FUNDS: {
                        OrderPaymentPatronLoadedFunds payment = new OrderPaymentPatronLoadedFunds();
                        payment.setType(orderPayment.getType());
                        payment.setAmount(orderPayment.getAmount());
                        payment.setEmail(orderPayment.getEmail());

                        payment.getPatronLoadedFundsInformation().setUid(orderPayment.getUid());
                        order.getPayments().add(payment);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The email input's window token identifies the activity window, so this closes the keyboard
     * whichever field opened it.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailFilterInput.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so it shows the keyboard only when
        // it is hidden at the time of the call.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Sends a manual void for the selected order. The outcome sets its status: VOIDED on an
     * approved reply, VOID_BATCHED with a saved VoidedOrder when the request fails, and unchanged
     * when the server answers without approving.
     */
    private void voidSelectedOrder() {
        if (this.selectedHistoricalOrder != null) {
            ProgressDialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_voiding_order));

            Map<String, Object> payload = new HashMap<>();
            payload.put("orderId", this.selectedHistoricalOrder.getOrderId());
            payload.put("batch", false);
            // The reason is sent as the enum's ordinal, so the order of the VoidReason constants
            // is part of the request format.
            payload.put("reason", VoidReason.MANUAL_VOID.ordinal());
            // Building the order object also deletes any pending batched copy when the status is
            // BATCHED; this happens before the request is sent and whatever its outcome.
            payload.put("order", getSelectedOrderObject());

            VolleyManager.executeOrderServerRequest(Request.Method.PUT, "/api/v1/orders/void", VoidOrderResponse.class, payload,
                    (response) -> {
                        dialog.dismiss();
                        // Approval needs an OK code, a non-null body and an APPROVED payment
                        // result; anything else reaches the else branch.
                        if (response.code == FCSResponse.Code.OK && response.content != null &&
                                response.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                            // Process approved
                            this.selectedHistoricalOrder.setStatus(OrderStatus.VOIDED);
                            HistoricalOrderDao historicalOrderDao = new HistoricalOrderDao(this);
                            // The new status is saved through the DAO, so the list shows it after
                            // a reload.
                            historicalOrderDao.update(this.selectedHistoricalOrder);

                            this.statusView.setText(this.selectedHistoricalOrder.getStatus().toString());

                            DialogHelper.showOKAlert(this,
                                    R.string.dlg_msg_void_success,
                                    R.string.dlg_title_void_success);

                            // Void for an specific order can only be performed once
                            this.btnVoid.setEnabled(false);
                        } else {
                            // The void button stays enabled here, so the manager can try again.
                            Log.e(TAG, "Server message: " + response.message);
                            DialogHelper.showOKAlert(this,
                                    R.string.dlg_msg_void_failed,
                                    R.string.dlg_title_void_failed);
                        }
                    },
                    (error) -> {
                        dialog.dismiss();

                        // Batch the void if the server request fails
                        VoidedOrder voidedOrder = new VoidedOrder();
                        voidedOrder.setOrderId(this.selectedHistoricalOrder.getOrderId());
                        voidedOrder.setLocationId(this.selectedHistoricalOrder.getLocationId());
                        voidedOrder.setMenuId(this.selectedHistoricalOrder.getMenuId());
                        voidedOrder.setOrderJson(this.selectedHistoricalOrder.getOrderJson());
                        voidedOrder.setVoidReason(VoidReason.MANUAL_VOID);

                        VoidedOrderDao voidedOrderDao = new VoidedOrderDao(this);
                        voidedOrderDao.save(voidedOrder);

                        this.selectedHistoricalOrder.setStatus(OrderStatus.VOID_BATCHED);
                        HistoricalOrderDao historicalOrderDao = new HistoricalOrderDao(this);
                        historicalOrderDao.update(this.selectedHistoricalOrder);

                        this.statusView.setText(this.selectedHistoricalOrder.getStatus().toString());

                        // Only the message differs: timeouts and network errors are reported as no
                        // connection, and any other error as a server error.
                        if (error instanceof TimeoutError || error instanceof NetworkError) {
                            DialogHelper.showOKAlert(this,
                                    R.string.dlg_msg_void_batch_no_connection,
                                    R.string.dlg_title_void_batch);
                        } else {
                            DialogHelper.showOKAlert(this,
                                    R.string.dlg_msg_void_batch_server_error,
                                    R.string.dlg_title_void_batch);
                        }

                        // Void for an specific order can only be performed once
                        this.btnVoid.setEnabled(false);
                    });
        }
    }

    /**
     * Prefills the email dialog with the first non-empty email found among all of the order's
     * payment rows, NO_PAYMENT_NEEDED rows included, or with null when none has one.
     */
    private void sendSelectedOrderByEmail() {
        if (this.selectedHistoricalOrder != null) {
            String orderEmail = null;

            for (HistoricalOrderPayment payment : this.selectedHistoricalOrder.getPayments()) {
                if (payment.getEmail() != null && !payment.getEmail().isEmpty()) {
                    orderEmail = payment.getEmail();
                    break;
                }
            }

            SendEmailOrderDialog.newInstance(orderEmail).show(this.getFragmentManager(), SendEmailOrderDialog.class.getSimpleName());
        }
    }

    private void chooseReceiptCopy() {
        if (this.selectedHistoricalOrder != null) {
            // The dialog answers through the receipt-type callbacks above, which do the printing.
            ChooseReceiptTypeDialog.newInstance().show(this.getFragmentManager(), ChooseReceiptTypeDialog.class.getSimpleName());
        }
    }

    /**
     * Prints the order on the receipt printer behind a progress dialog. Results are observed on
     * the main thread so that dialogs can be shown, and on failure the error dialog's retry button
     * calls this method again with the same order and options.
     */
    private void printOrder(Order order, ReceiptOptions options) {
        ProgressDialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_printing_receipts));

        ReceiptPrinterManager.printReceipt(this, order, options)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    dialog.dismiss();

                    if (res.getType() != PrintingJobResult.SUCCESS) {
                        DialogHelper.showPrinterErrorDialog(this, res,
                                (di, i) -> printOrder(order, options),
                                null);
                    }
                }, e -> {
                    dialog.dismiss();
                    // An exception is wrapped as an UNKNOWN result, so both failure paths use the
                    // same error dialog and retry.
                    DialogHelper.showPrinterErrorDialog(this, new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()),
                            (di, i) -> printOrder(order, options),
                            null);
                    Log.e(TAG, "Unable to print", e);
                });
    }

    /**
     * Parses the selected order's JSON for the void payload; when the status is BATCHED it also
     * deletes the pending batch entry with the same order id.
     */
    private Order getSelectedOrderObject() {
        if (this.selectedHistoricalOrder.getStatus() == OrderStatus.BATCHED) {
            // Remove batched order
            BatchedOrder order = new BatchedOrder();
            order.setOrderId(this.selectedHistoricalOrder.getOrderId());
            BatchedOrderDao batchedOrderDao = new BatchedOrderDao(this);
            batchedOrderDao.delete(order);
        }

        return new Gson().fromJson(this.selectedHistoricalOrder.getOrderJson(), Order.class);
    }

    /**
     * Returns a new list without NO_PAYMENT_NEEDED rows and keeps the rest in order; the input
     * list is not changed.
     */
    private List<HistoricalOrderPayment> filterPayments(List<HistoricalOrderPayment> payments) {
        List<HistoricalOrderPayment> realPayments = new ArrayList<>();

        for(HistoricalOrderPayment payment : payments) {
            if (payment.getType() != TenderType.NO_PAYMENT_NEEDED) {
                realPayments.add(payment);
            }
        }

        return realPayments;
    }

}
