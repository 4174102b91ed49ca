/*
 * Runs the checkout screen. It shows the items and totals of the shared ShoppingCart singleton and
 * turns the cart into a processed Order. Payment can be cash, manual, swiped or dipped card, a
 * card stored on a tab, or a tapped cashless tag (item tokens, sponsor funds, patron funds, open
 * loop). Each tender flow builds a draft in tempOrder and tempPayment, then opens dialogs in turn:
 * tip or receipt options, then signature, PIN or EMV. Each dialog reports back through a listener
 * method here, and the last step calls processOrder, which sends the order through OrderManager.
 * On approval it updates local balances, prints and shows the completion dialog. Partial payments
 * taken from a tag build up in currentPayments, and resetPayments empties them on most cancel and
 * failure paths. The processing flag keeps a second flow or card read from starting while one is
 * open.
 */
package com.garbevia.bestring.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartItemAdapter;
import com.garbevia.bestring.adapters.ShoppingCartPaymentAdapter;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.daos.CouponPromotionDao;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.daos.ItemTokenDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.PatronLoadedFundsDao;
import com.garbevia.bestring.daos.PromotionDao;
import com.garbevia.bestring.daos.SponsorLoadedFundsDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.CashCalculatorButtonsDialog;
import com.garbevia.bestring.dialogs.CashCalculatorInputDialog;
import com.garbevia.bestring.dialogs.CouponDialog;
import com.garbevia.bestring.dialogs.CreditCardEntryDialog;
import com.garbevia.bestring.dialogs.EMVDialog;
import com.garbevia.bestring.dialogs.GratuityDialog;
import com.garbevia.bestring.dialogs.ModifyShoppingCartItemDialog;
import com.garbevia.bestring.dialogs.PaymentCompleteDialog;
import com.garbevia.bestring.dialogs.PinVerificationDialog;
import com.garbevia.bestring.dialogs.ProgressDialogFragment;
import com.garbevia.bestring.dialogs.ReceiptOptionsDialog;
import com.garbevia.bestring.dialogs.ServiceFeeDialog;
import com.garbevia.bestring.dialogs.SignatureDialog;
import com.garbevia.bestring.dialogs.TipDialog;
import com.garbevia.bestring.enums.CashCalculatorDisplayType;
import com.garbevia.bestring.enums.CashlessTagStatus;
import com.garbevia.bestring.enums.CoinRoundingType;
import com.garbevia.bestring.enums.CreditCardEntryType;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OpenLoopStatus;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentMagTek;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.RegularPricedOrderedShoppingCartItem;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.SponsorLoadedFundsInformation;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashless.ItemToken;
import com.garbevia.bestring.models.cashless.PatronLoadedFunds;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.ByteUtils;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.EncryptedPaymentData;
import com.garbevia.bestring.utils.MathUtils;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.tools.devices.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the listener of each dialog it opens, so dialog results come back here as callbacks.
 * The activity, not the dialogs, owns the draft order, the draft payment and the list of partial
 * payments. Because of this, a dialog callback must not run after the state it relies on has been
 * cleared.
 */
public class ShoppingCartActivity extends BaseActivity implements
  ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener,
  PaymentCompleteDialog.PaymentCompleteDialogListener,
  CashCalculatorDialogListener,
  CreditCardEntryDialog.CreditCardEntryDialogListener,
  TipDialog.TipDialogListener,
  CouponDialog.CouponDialogListener,
  SignatureDialog.SignatureDialogListener,
  PinVerificationDialog.PinVerificationDialogListener,
  ServiceFeeDialog.ServiceFeeDialogListener,
  GratuityDialog.GratuityDialogListener,
  ReceiptOptionsDialog.ReceiptOptionsDialogListener,
  EMVDialog.EMVDialogListener {

  private static final String TAG = ShoppingCartActivity.class.getName();

  /**
   * Views injected by ButterKnife.bind at the start of buildScreen. Each one stays null until that
   * call runs, so nothing may touch them earlier.
   */
  @BindView(R.id.items_list) ListView itemsListView;
  @BindView(R.id.order_items_count) TextView orderItemsCountView;
  @BindView(R.id.cash_order_total) TextView cashOrderTotalView;
  @BindView(R.id.digital_order_total) TextView digitalOrderTotalView;
  @BindView(R.id.order_total) TextView orderTotalView;
  @BindView(R.id.subtotal) TextView subtotalView;
  @BindView(R.id.total_tax) TextView totalTaxView;
  @BindView(R.id.service_fee) TextView viewServiceFee;
  @BindView(R.id.label_service_fee) TextView labelServiceFee;
  @BindView(R.id.btn_cash) Button btnCash;
  @BindView(R.id.btn_close_out) Button btnCloseOut;
  @BindView(R.id.btn_manual_cc) Button btnManualCC;
  @BindView(R.id.btn_apply_coupon) Button btnApplyCoupon;
  @BindView(R.id.btn_service_fee) Button btnServiceFee;
  @BindView(R.id.summary_details_layout) TableLayout summaryDetailsLayout;
  @BindView(R.id.payments_list) ListView paymentsListView;
  @BindView(R.id.payments_view) LinearLayout paymentsView;
  @BindView(R.id.btn_credit) Button btnCredit;
  @BindView(R.id.btn_gratuity) Button btnGratuity;
  @BindView(R.id.btn_save_tab) Button btnSaveTab;
  @BindView(R.id.disclaimer_swipe) TextView disclaimerSwipeView;
  @BindView(R.id.cc_name) TextView ccNameView;
  @BindView(R.id.cc_number) TextView ccNumberView;
  @BindView(R.id.cc_expiration) TextView ccExpirationView;
  @BindView(R.id.cc_icon) ImageView ccIcon;
  @BindView(R.id.message_cashless_tap) TextView cashlessTapMessageView;
  @BindView(R.id.service_fee_layout) TableRow serviceFeeRow;
  @BindView(R.id.gratuity) TextView gratuityView;
  @BindView(R.id.gratuity_label) TextView gratuityLabelView;
  @BindView(R.id.gratuity_layout) TableRow gratuityRow;
  @BindView(R.id.total_by_payment) LinearLayout totalsByPaymentView;
  @BindView(R.id.btn_print_tab_summary) Button btnPrintTabSummary;

  /**
   * Adapter over the cart singleton's live item list. Code that changes cart items, such as token
   * redemption or coupons, must call notifyDataSetChanged for the rows to redraw.
   */
  protected ShoppingCartItemAdapter adapter;
  /**
   * Holds a reference to currentPayments itself, so adding to or clearing that list and then
   * calling notifyDataSetChanged (done in updateTotalViews) refreshes the payments list.
   */
  protected ShoppingCartPaymentAdapter paymentAdapter;
  /**
   * Payments already taken for this checkout but not yet sent, mostly partial sponsor and patron
   * funds payments from a tag. Each flow hands this list to its draft order through setPayments
   * before reading the remaining balance. resetPayments empties it when a flow is cancelled or an
   * order fails.
   */
  protected ArrayList<OrderPayment> currentPayments;
  /**
   * Loaded once in buildScreen from the location group id kept in shared preferences. It decides
   * the cash discount label, whether a fixed tip replaces the tip dialog, and whether signatures
   * are forced off.
   */
  protected LocationGroup locationGroup;
  /**
   * Menu of the cart when the screen was built. Its tender type settings switch each button,
   * reader and payment flow on or off.
   */
  protected Menu menu;
  /**
   * Whether the summary details table is showing. The expand button flips it on each click.
   */
  protected boolean expanded;
  /**
   * Tender of the flow in progress. continueSecondStep switches on it to choose signature, PIN or
   * EMV, and onTipPositiveClick branches on it. Null means the fixed tip is being edited, which is
   * not a payment.
   */
  protected TenderType currentFlow;
  /**
   * Payment being built by the current flow. It only joins the draft order's payment list at the
   * last step (signature, PIN, receipt choice or continueSecondStep), right before processOrder.
   */
  protected OrderPayment tempPayment;
  /**
   * Draft order generated from the cart for the current flow. Cancel handlers and the order error
   * dialogs set it back to null.
   */
  protected Order tempOrder;
  /**
   * Set by updateTotalViews when the cash amount shown on the button is zero after coin rounding
   * or cash discount. Close Out then pays through a cash payment built by
   * populateCashOrderAndPayment instead of sending currentPayments as they are.
   */
  protected boolean useCashOnCloseOut;
  /**
   * The reader receivers are registered in onResume and unregistered and nulled in onPause. A
   * non-null value marks a receiver that is currently registered.
   */
  private BroadcastReceiver rfidReceiver;
  private BroadcastReceiver emvSwipeReceiver;
  private BroadcastReceiver magTekSwipeReceiver;
  /**
   * Receipt printing choice for the order being paid. When true, onOrderApproved sends the order
   * to the receipt printer. The tip, receipt option, cash calculator and fast cash callbacks set
   * it.
   */
  protected boolean printEnabled;
  /**
   * Guard against starting a second payment flow or handling another card or tag read while one is
   * open. Entry points check it, and cancel, error and completion paths clear it, including
   * ccErrorDialogDismissListener and restartReaders.
   */
  protected boolean processing;
  /**
   * Null on devices without NFC, so each use below is guarded.
   */
  protected NfcAdapter mNfcAdapter;
  /**
   * Set by flows that write card details into the card views, so a cancelled tip, receipt or
   * signature step blanks those views again.
   */
  protected boolean clearCreditCardViews;

  /**
   * Shared dismiss action for card error dialogs. It only releases the processing guard and leaves
   * the draft state as it is, so the next swipe or tag read can start a new flow.
   */
  DialogInterface.OnClickListener ccErrorDialogDismissListener = (dialog, which) -> processing = false;

  @Override
  protected void buildScreen() {
    // Binding must come first, because every view field used below is null until ButterKnife fills
    // it.
    ButterKnife.bind(this);
    menu = ShoppingCart.getInstance().getMenu();
    // Created once here and handed to the payments adapter. Later code clears and fills this same
    // list rather than replacing it, or the adapter would keep showing the old one.
    currentPayments = new ArrayList<>();
    paymentAdapter = new ShoppingCartPaymentAdapter(this, R.layout.item_shopping_cart_payment, currentPayments);
    paymentsListView.setAdapter(paymentAdapter);
    // Preference file holding the device's login context. A missing location group id reads as 0,
    // and the lookup result may then be null, which the cash discount label check allows for.
    SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
    LocationGroupDao locationGroupDao = new LocationGroupDao(this);
    locationGroup = new LocationGroup();
    locationGroup.setId(sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
    locationGroup = locationGroupDao.findOneByExample(locationGroup);
    // Label for cash discount rows. It defaults to the string resource and uses the location
    // group's own name only when that option is switched on.
    String cashDiscountName = getString(R.string.discount_type_cash_discount);
    if (locationGroup != null && locationGroup.isCashDiscountDisplayNameEnabled()) {
      cashDiscountName = locationGroup.getCashDiscountDisplayName();
    }
    adapter = new ShoppingCartItemAdapter(this,
      R.layout.item_shopping_cart,
      ShoppingCart.getInstance().getShoppingCartItems(),
      cashDiscountName,
      ShoppingCartItemAdapter.ViewType.REGULAR_VIEW);
    itemsListView.setAdapter(adapter);
    // The position indexes the cart's live item list, which is the same list the adapter draws.
    // Rows whose first discount is TOKEN_DISCOUNTED open no dialog, so redeemed token items cannot
    // be edited from here.
    itemsListView.setOnItemClickListener((parent, view, position, id) -> {
      ShoppingCartItem item = ShoppingCart.getInstance().getShoppingCartItems().get(position);
      if (item.getStatus() != ProductStatus.DISCOUNTED ||
        item.getDiscounts().get(0).getType() != DiscountType.TOKEN_DISCOUNTED) {
        showProductChangeDialog(position);
      }
    });
    // Buttons for disabled tenders are set INVISIBLE, which keeps their layout space and leaves
    // the other buttons in place.
    if (!menu.getTenderTypes().getCash().isEnabled()) {
      btnCash.setVisibility(View.INVISIBLE);
    }
    if (!menu.getTenderTypes().getCredit().getManual().isEnabled()) {
      btnManualCC.setVisibility(View.INVISIBLE);
    }
    // The tap prompt shows for a plain sale or a tab flagged local. onResume uses the same
    // condition to decide whether to start the tag readers.
    if (menu.getTenderTypes().isCashlessEnabled() && (!ShoppingCart.getInstance().isCurrentlyTab() || ShoppingCart.getInstance().getTab().isLocal())) {
      cashlessTapMessageView.setVisibility(View.VISIBLE);
    }
    // A coupon already on the cart disables the button, so only one coupon can be applied at a
    // time.
    if (!menu.getTenderTypes().getCoupon().isEnabled()) {
      btnApplyCoupon.setVisibility(View.INVISIBLE);
    } else if (ShoppingCart.getInstance().getCoupon() != null) {
      btnApplyCoupon.setEnabled(false);
    }
    // Tab checkout shows the gratuity button and row, the service fee controls when the menu
    // enables them, tab summary printing when a receipt printer is set up, and any card stored on
    // the tab.
    if (ShoppingCart.getInstance().isCurrentlyTab()) {
      btnGratuity.setVisibility(View.VISIBLE);
      gratuityRow.setVisibility(View.VISIBLE);
      gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
      if (menu.isServiceFeeEnabled()) {
        btnServiceFee.setVisibility(View.VISIBLE);
        serviceFeeRow.setVisibility(View.VISIBLE);
      }
      if (ReceiptPrinterManager.isPrinterConfigured(this)) {
        btnPrintTabSummary.setVisibility(View.VISIBLE);
      }
      // A card stored on the tab fills the card views and shows the Credit button so it can be
      // charged. Track data is checked before reader data. With neither, the swipe prompt shows if
      // swiping is enabled.
      if (ShoppingCart.getInstance().getTab().getMagtekPayment() != null) {
        CreditCardInfo magtek = ShoppingCart.getInstance().getTab().getMagtekPayment();
        ccNumberView.setText(magtek.getMaskedNumber(this));
        ccNameView.setText(magtek.getNameForDisplay(this));
        ccExpirationView.setText(magtek.getExpirationForDisplay(this));
        setCreditCardIcon(CreditCardUtils.getCreditCardType(magtek.getFirstSix()));
        btnCredit.setVisibility(View.VISIBLE);
      } else if (ShoppingCart.getInstance().getTab().getEmvPayment() != null) {
        EmvSwipeData emv = ShoppingCart.getInstance().getTab().getEmvPayment();
        String maskedPan = emv.getMaskedPAN();
        ccNumberView.setText(CreditCardUtils.maskCreditCardNumber(maskedPan));
        ccNameView.setText(emv.getCardholderName());
        // Splits the expiry string into its first two and next two characters and passes them to
        // the date format in swapped order, characters 2 to 4 first. The string needs at least
        // four characters for substring to succeed.
        ccExpirationView.setText(getString(R.string.date_MM_yy, emv.getExpiryDate().substring(2, 4), emv.getExpiryDate().substring(0, 2)));
        setCreditCardIcon(CreditCardUtils.getCreditCardType(maskedPan));
        btnCredit.setVisibility(View.VISIBLE);
      } else if (menu.getTenderTypes().getCredit().getSwipe().isEnabled()) {
        disclaimerSwipeView.setVisibility(View.VISIBLE);
      }
    } else {
      // Outside a tab, a fixed tip set for the location group shows under the tip label. Tapping
      // the row (onFixedTipClick) lets a manager change it.
      if (locationGroup.isFixedTipEnabled()) {
        gratuityRow.setVisibility(View.VISIBLE);
        gratuityLabelView.setText(R.string.label_tip);
        gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
      }
    }
    // The title joins the menu name and the stored user name. The subtitle is the location name,
    // shown only when the stored location id matches a saved location.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      String username = sharedPref.getString("com.garbevia.bestring.pref.USER_NAME", "");
      long locationId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
      actionBar.setTitle(getString(R.string.text_client_user, menu.getName(), username));
      Location location = new Location();
      location.setId(locationId);
      LocationDao locationDao = new LocationDao(this);
      location = locationDao.findOneByExample(location);
      if (location != null) {
        actionBar.setSubtitle(location.getName());
      }
    }
    // With tax by payment type, separate cash and digital totals replace the single order total,
    // because the two can differ for the same cart.
    if (menu.isTaxByPaymentTypeEnabled()) {
      totalsByPaymentView.setVisibility(View.VISIBLE);
      orderTotalView.setVisibility(View.GONE);
    } else {
      totalsByPaymentView.setVisibility(View.GONE);
      orderTotalView.setVisibility(View.VISIBLE);
    }
    // Totals are filled in after the visibility choices above, because updateTotalViews may
    // override the Cash, Close Out and coupon buttons.
    updateTotalViews();
    // May be null on devices without NFC. onResume and onPause check it before starting or
    // stopping foreground dispatch.
    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_shopping_cart;
  }

  @Override
  protected int getActionBarMenuId() {
    return R.menu.app_bar_shopping_cart;
  }

  @Override
  protected void onResume() {
    super.onResume();
    FCSDeviceManager.refresh(false);
    // Cashless reading (NFC foreground dispatch, the UHF reader and its RFID broadcast) starts
    // under the same condition that shows the tap prompt in buildScreen.
    if (menu.getTenderTypes().isCashlessEnabled() && (!ShoppingCart.getInstance().isCurrentlyTab() || ShoppingCart.getInstance().getTab().isLocal())) {
      if (mNfcAdapter != null) {
        DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
      }
      FCSDeviceManager.startUHFReader();
      rfidReceiver = getRfidReceiver();
      // Registered here and unregistered in onPause, so broadcasts never reach a paused screen.
      // registerDeviceReceiver marks each one not exported, so only this app's broadcasts arrive.
      registerDeviceReceiver(rfidReceiver, new IntentFilter("com.garbevia.tools.device.RFID_TAG_READ"));
    }
    // Swipe readers start when swiping is on and chip is not enabled on this device, or when chip
    // is enabled but no EMV reader is connected. Both swipe receivers are registered because
    // either card reader may deliver the card.
    if ((menu.getTenderTypes().getCredit().getSwipe().isEnabled() && !menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) ||
      (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && !EmvSwipeReader.isConnected())) {
      FCSDeviceManager.startEmvSwipeReader();
      FCSDeviceManager.startCardReader();
      emvSwipeReceiver = getEMVSwipeReceiver();
      registerDeviceReceiver(emvSwipeReceiver, new IntentFilter("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ"));
      magTekSwipeReceiver = getMagTekSwipeReceiver();
      registerDeviceReceiver(magTekSwipeReceiver, new IntentFilter("com.garbevia.tools.device.CREDIT_CARD_READ"));
      disclaimerSwipeView.setVisibility(View.VISIBLE);
    }
    // The key check only matters when a card tender is on and the EMV reader is connected. A valid
    // key then shows Credit when chip is enabled. An invalid key hides Credit and the swipe prompt
    // and shows a device error alert.
    if ((!menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && !menu.getTenderTypes().getCredit().getSwipe().isEnabled()) ||
      !EmvSwipeReader.isConnected() ||
      EmvSwipeReader.isValidKey()) {
      if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && EmvSwipeReader.isConnected()) {
        btnCredit.setVisibility(View.VISIBLE);
      }
    } else {
      btnCredit.setVisibility(View.INVISIBLE);
      disclaimerSwipeView.setVisibility(View.INVISIBLE);
      DialogHelper.showOKAlert(this,
        R.string.dlg_msg_bad_keys,
        R.string.dlg_title_device_error);
    }
  }

  @Override
  protected void onPause() {
    // Mirrors the reader-start condition in onResume, so readers started there are stopped here.
    if ((menu.getTenderTypes().getCredit().getSwipe().isEnabled() && !menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) ||
      (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this) && !EmvSwipeReader.isConnected())) {
      FCSDeviceManager.stopEMVReader();
      FCSDeviceManager.stopCardReader();
    }
    // A non-null rfidReceiver shows the cashless readers were started, so NFC dispatch and the UHF
    // reader stop with it. The field is then nulled so a later pause does not unregister the same
    // receiver a second time.
    if (rfidReceiver != null) {
      if (mNfcAdapter != null) {
        DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
      }
      FCSDeviceManager.stopUHFReader();
      unregisterReceiver(rfidReceiver);
      rfidReceiver = null;
    }
    if (emvSwipeReceiver != null) {
      unregisterReceiver(emvSwipeReceiver);
      emvSwipeReceiver = null;
    }
    if (magTekSwipeReceiver != null) {
      unregisterReceiver(magTekSwipeReceiver);
      magTekSwipeReceiver = null;
    }
    // super.onPause runs last, after every receiver has been removed.
    super.onPause();
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    super.onCreateOptionsMenu(menu);
    if (!ShoppingCart.getInstance().getMenu().isTabEnabled()) {
      menu.findItem(R.id.action_tab).setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_back) {
      onBackPressed();
    } else if (id == R.id.action_menu) {
      if (ShoppingCart.getInstance().getCoupon() != null) {
        ShoppingCart.getInstance().removeCoupon();
        DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed,
          R.string.dlg_title_coupon_removed, (dialog, which) -> {
          if (ShoppingCart.getInstance().isCurrentlyTab()) {
            Intent data = new Intent();
            data.putExtra("close_tabs", true);
            setResult(RESULT_OK, data);
            ShoppingCart.getInstance().clear();
          }
          finish();
        });
      } else {
        if (ShoppingCart.getInstance().isCurrentlyTab()) {
          Intent data = new Intent();
          data.putExtra("close_tabs", true);
          setResult(RESULT_OK, data);
          ShoppingCart.getInstance().clear();
        }
        finish();
      }
    } else if ( id == R.id.action_tab) {
      if (ShoppingCart.getInstance().getCoupon() != null) {
        ShoppingCart.getInstance().removeCoupon();
        DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed,
          R.string.dlg_title_coupon_removed, (dialog, which) -> {
          if (!ShoppingCart.getInstance().isCurrentlyTab()) {
            startActivity(new Intent(this, TabsHomeActivity.class));
          } else {
            ShoppingCart.getInstance().clear();
          }
          finish();
        });
      } else {
        if (!ShoppingCart.getInstance().isCurrentlyTab()) {
          startActivity(new Intent(this, TabsHomeActivity.class));
        } else {
          ShoppingCart.getInstance().clear();
        }
        finish();
      }
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (!isFinishing() && !processing) {
      processing = true;
      String uid = DeviceNFCReader.handleIntent(intent);
      startCashlessFlow(uid);
    }
  }

  @Override
  public void onBackPressed() {
    // Stops the UHF reader when open loop is enabled. onPause also stops it whenever the cashless
    // receivers were registered.
    if (menu.getTenderTypes().getOpenLoop().isEnabled()) {
      FCSDeviceManager.stopUHFReader();
    }
    // Leaving drops any coupon and, for a tab, clears the cart. With a coupon, the back navigation
    // waits until the notice is confirmed.
    if (ShoppingCart.getInstance().getCoupon() != null) {
      ShoppingCart.getInstance().removeCoupon();
      if (ShoppingCart.getInstance().isCurrentlyTab()) {
        ShoppingCart.getInstance().clear();
      }
      DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed,
        R.string.dlg_title_coupon_removed, (dialog, which) -> super.onBackPressed());
    } else {
      if (ShoppingCart.getInstance().isCurrentlyTab()) {
        ShoppingCart.getInstance().clear();
      }
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      onPaymentCompleteDialogDismiss();
    }
  }

  @OnClick(R.id.btn_expand_order_details)
  void onExpandOrderDetailsCLick(View v) {
    float targetRotation = 0F;
    if (v.getRotation() != 180F) {
      targetRotation = 180F;
    }
    v.animate().rotation(targetRotation).setInterpolator(new AccelerateDecelerateInterpolator());
    if (expanded) {
      summaryDetailsLayout.setVisibility(View.GONE);
    } else {
      summaryDetailsLayout.setVisibility(View.VISIBLE);
    }
    expanded = !expanded;
  }

  @OnClick(R.id.btn_cash)
  void onCashClick(View v) {
    if (!processing) {
      processing = true;
      // For a tab the cashier confirms first, with a different message when no card is stored on
      // the tab. Cancelling releases the guard and re-enables the button; confirming opens the
      // cash calculator.
      if (ShoppingCart.getInstance().isCurrentlyTab()) {
        int message = R.string.dialog_cash_confirmation_message;
        if (ShoppingCart.getInstance().getTab().getMagtekPayment() == null &&
          ShoppingCart.getInstance().getTab().getEmvPayment() == null) {
          message = R.string.dialog_cash_confirmation_message_no_cc;
        }
        v.setEnabled(false);
        DialogHelper.showOKCancelAlert(this, message, 0, (dialog, which) -> processCashCalculator(), (dialog, which) -> {
          processing = false;
          btnCash.setEnabled(true);
        });
      } else {
        v.setEnabled(false);
        processCashCalculator();
      }
    }
  }

  @OnClick(R.id.btn_close_out)
  void onCloseOutClick(View v) {
    if (!processing) {
      processing = true;
      // Calculate order and create OrderPayment
      try {
        // When updateTotalViews found a zero cash amount, Close Out goes through a cash payment on
        // the cash order. That payment carries the coin rounding type and rounding loss with the
        // order.
        if (useCashOnCloseOut) {
          populateCashOrderAndPayment();
          tempOrder.getPayments().add(tempPayment);
          processOrder(tempOrder);
        } else {
          // With tax by payment type, a sponsor funds payment makes the order priced at digital
          // totals. This matches the digital amount that showed zero in updateTotalViews. Without
          // one, the regular order is used.
          if (currentPayments.size() > 0 && menu.isTaxByPaymentTypeEnabled()) {
            boolean sponsorPaid = false;
            for (OrderPayment payment : currentPayments) {
              if (payment.getType() == TenderType.SPONSOR_LOADED_FUNDS) {
                sponsorPaid = true;
                break;
              }
            }
            if (sponsorPaid) {
              Order order = ShoppingCart.getInstance().generateDigitalOrder(this);
              order.getPayments().addAll(currentPayments);
              processOrder(order);
            } else {
              Order order = ShoppingCart.getInstance().generateOrder(this);
              order.getPayments().addAll(currentPayments);
              processOrder(order);
            }
          } else if (currentPayments.size() > 0) {
            Order order = ShoppingCart.getInstance().generateOrder(this);
            order.getPayments().addAll(currentPayments);
            processOrder(order);
          } else {
            processOrder(ShoppingCart.getInstance().generateOrder(this));
          }
        }
      } catch (DataIntegrityException e) {
        DialogHelper.showDataIntegrityErrorDialog(this);
      }
    }
  }

  @OnClick(R.id.btn_manual_cc)
  void onManualCCEntryClick(View v) {
    if (!processing) {
      processing = true;
      v.setEnabled(false);
      CreditCardEntryDialog.newInstance().show(getFragmentManager(), "CreditCardEntryDialog");
    }
  }

  @OnClick(R.id.btn_apply_coupon)
  void onApplyCouponClick(View v) {
    if (!processing) {
      processing = true;
      v.setEnabled(false);
      SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
      long locationGroupId = sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
      CouponPromotionDao couponPromotionDao = new CouponPromotionDao(this);
      // Offered coupons are the menu's coupon ids that also exist for this location group, kept in
      // the menu's order. Ids with no local coupon are skipped.
      Map<Long, Coupon> couponsForLocationGroup = couponPromotionDao.getCouponsByLocationGroupIdAsMap(locationGroupId);
      List<Long> validCouponIds = ShoppingCart.getInstance().getMenu().getTenderTypes().getCoupon().getCouponIds();
      ArrayList<Coupon> validCoupons = new ArrayList<>();
      for (Long validCouponId : validCouponIds) {
        Coupon coupon = couponsForLocationGroup.get(validCouponId);
        if (coupon != null) {
          validCoupons.add(coupon);
        }
      }
      // With no usable coupon, a centred toast with 30 dip text shows the message, and the guard
      // and button are released so the cashier can go on.
      if (validCoupons.isEmpty()) {
        String errorMessage = getString(R.string.err_coupon_greater_than_total);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorMessage);
        AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(30, true);
        ssbuilder.setSpan(textSizeSpan, 0, errorMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Toast toast = Toast.makeText(this, ssbuilder, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        processing = false;
        btnApplyCoupon.setEnabled(true);
      } else {
        CouponDialog.newInstance(validCoupons).show(getFragmentManager(), "CouponDialog");
      }
    }
  }

  @OnClick(R.id.btn_service_fee)
  void onServiceFeeClick(View v) {
    if (!processing) {
      processing = true;
      v.setEnabled(false);
      ServiceFeeDialog.newInstance(ShoppingCart.getInstance().getServiceFeeRate()).show(getFragmentManager(), "ServiceFeeDialog");
    }
  }

  @OnClick(R.id.btn_gratuity)
  void onGratuityClick(View v) {
    if (!processing) {
      processing = true;
      v.setEnabled(false);
      GratuityDialog.newInstance(menu.getTipSettings()).show(getFragmentManager(), "GratuityDialog");
    }
  }

  @OnClick(R.id.btn_print_tab_summary)
  void onPrintTabSummaryClick() {
    final ProgressDialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_printing_receipts));
    try {
      Order order = ShoppingCart.getInstance().generateOrder(getApplicationContext());
      order.setTimestamp(Calendar.getInstance().getTimeInMillis());
      // Results are observed on the main thread, so the handlers can dismiss the progress dialog
      // and show error dialogs.
      ReceiptPrinterManager.printTabSummary(this, order, menu.getReceiptOptions())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> {
          dialog.dismiss();
          if (result.getType() != PrintingJobResult.SUCCESS) {
            DialogHelper.showPrinterErrorDialog(this, result, (errorDialog, which) -> onPrintTabSummaryClick(), null);
          }
        }, e -> {
          dialog.dismiss();
          DialogHelper.showPrinterErrorDialog(this, new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()), (errorDialog, which) -> onPrintTabSummaryClick(), null);
          Log.e(TAG, "Unable to print", e);
        });
    } catch (DataIntegrityException e) {
      dialog.dismiss();
      DialogHelper.showDataIntegrityErrorDialog(this);
    }
  }

  @OnClick(R.id.btn_credit)
  void onCreditClick(View v) {
    if (!processing) {
      v.setEnabled(false);
      // With chip enabled on this device, a tab with a stored card charges that card. Otherwise a
      // dip payment is drafted for the remaining balance; tip or receipt options come next, and
      // continueSecondStep then opens the EMV dialog. Without chip, the stored tab card is the
      // only route, and processStoredCreditCard does nothing when the tab has none.
      if (menu.getTenderTypes().getCredit().getChip().isLocallyEnabled(this)) {
        if (ShoppingCart.getInstance().isCurrentlyTab() &&
          (ShoppingCart.getInstance().getTab().getMagtekPayment() != null ||
          ShoppingCart.getInstance().getTab().getEmvPayment() != null)) {
          processStoredCreditCard();
        } else {
          try {
            currentFlow = TenderType.CREDIT_DIP;
            // Tax by payment type prices card payments at the digital total, so the digital order
            // is generated.
            if (menu.isTaxByPaymentTypeEnabled()) {
              tempOrder = ShoppingCart.getInstance().generateDigitalOrder(getApplicationContext());
            } else {
              tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
            }
            tempOrder.setPayments(currentPayments);
            tempPayment = new OrderPaymentAnywhereCommerce();
            tempPayment.setTip(ShoppingCart.getInstance().getTip());
            // Amount includes the cart tip already on the order, while amount before tip excludes
            // it. The tip dialog later replaces both the tip and the amount.
            tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
            tempPayment.setAmount(tempOrder.getRemainingBalance());
            tempPayment.setType(TenderType.CREDIT_DIP);
            // Surcharge applies only to plain sales and local tabs, using the menu's credit
            // surcharge percentage through CreditCardUtils.
            if (menu.getTenderTypes().getCredit().isSurchargeEnabled() && (!ShoppingCart.getInstance().isCurrentlyTab() || ShoppingCart.getInstance().getTab().isLocal())) {
              tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
              CreditCardUtils.calculateSurcharge(tempPayment);
            }
            // The tip dialog is skipped when a fixed tip is set or tipping is off. The receipt
            // options dialog then leads straight to continueSecondStep.
            if (!locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
              showTipDialog(tempPayment, null);
            } else {
              ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
            }
          } catch (DataIntegrityException e) {
            DialogHelper.showDataIntegrityErrorDialog(this);
          }
        }
      } else {
        processStoredCreditCard();
      }
    }
  }

  @OnClick(R.id.gratuity_layout)
  void onFixedTipClick() {
    if (locationGroup.isFixedTipEnabled()) {
      // A manager code gates editing the fixed tip. currentFlow is set to null so
      // onTipPositiveClick stores the amount as the cart gratuity instead of continuing a payment.
      // The payment given to the tip dialog is a scratch object holding the cart's current totals
      // and tip.
      AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
        R.string.dlg_title_manager_code, getString(R.string.manager_code), dialog -> {
          currentFlow = null;
          OrderPayment payment = new OrderPayment();
          payment.setAmount(ShoppingCart.getInstance().getGrandTotal());
          payment.setTip(ShoppingCart.getInstance().getTip());
          payment.setAmountBeforeTip(ShoppingCart.getInstance().getTotalWithoutTip());
          TipDialog.newInstance(menu.getTipSettings(), payment, null).show(getFragmentManager(), "TipDialog");
        }).show(getFragmentManager(), "AdminCodeEntryDialog");
    }
  }

  @Override
  public void onModifyShoppingCartItem(DialogFragment dialog) {
    dialog.dismiss();
    // Removing the last item clears the cart and leaves the screen once the empty-cart notice is
    // confirmed.
    if (ShoppingCart.getInstance().getItemsCounter() == 0) {
      ShoppingCart.getInstance().clear();
      DialogHelper.showOKAlert(this, R.string.dlg_shopping_cart_empty_msg,
        R.string.dlg_shopping_cart_empty_title, (alertDialog, which) -> finish());
    } else {
      // After any item change, an applied coupon is removed and the coupon button re-enabled.
      // Partial payments are then dropped and totals recomputed through resetPayments, and the
      // guard is released.
      if (ShoppingCart.getInstance().getCoupon() != null) {
        ShoppingCart.getInstance().removeCoupon();
        btnApplyCoupon.setEnabled(true);
        DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed,
          R.string.dlg_title_coupon_removed);
      }
      adapter.notifyDataSetChanged();
      resetPayments();
      processing = false;
    }
  }

  @Override
  public void onPaymentCompleteDialogDismiss() {
    if (ShoppingCart.getInstance().isCurrentlyTab()) {
      Intent data = new Intent();
      data.putExtra("close_tabs", true);
      setResult(RESULT_OK, data);
    } else {
      setResult(RESULT_OK);
    }
    ShoppingCart.getInstance().clear();
    finish();
  }

  @Override
  public void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, boolean sendReceipt) {
    // changeDue comes from the cash calculator. The cash payment joins the draft order only now,
    // so a cancelled calculator leaves the order untouched.
    printEnabled = sendReceipt;
    dialog.dismiss();
    tempPayment.setChangeDue(changeDue);
    tempOrder.getPayments().add(tempPayment);
    processOrder(tempOrder);
  }

  @Override
  public void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, String emailReceipt) {
    // Email receipt version: the receipt address goes on the payment, and printEnabled keeps
    // whatever value it already had.
    dialog.dismiss();
    tempPayment.setChangeDue(changeDue);
    tempPayment.setEmail(emailReceipt);
    tempOrder.getPayments().add(tempPayment);
    processOrder(tempOrder);
  }

  @Override
  public void onCashCalculatorNegativeClick(Dialog dialog) {
    // Throws away the cash draft and any partial payments, then restartReaders releases the guard
    // so another tender can be tried.
    btnCash.setEnabled(true);
    dialog.dismiss();
    tempOrder = null;
    tempPayment = null;
    resetPayments();
    restartReaders();
  }

  @Override
  public void onFastCashClick(Dialog dialog) {
    // Fast cash without an email receipt passes a null address.
    onFastCashClick(dialog, null);
  }

  @Override
  public void onFastCashClick(Dialog dialog, String emailReceipt) {
    // Fast cash pays the drafted cash amount without the calculator, so no change due is recorded.
    // Printing follows the menu's printable tenders rather than a choice by the user.
    processing = true;
    tempPayment.setEmail(emailReceipt);
    tempPayment.setType(TenderType.FAST_CASH);
    tempOrder.getPayments().add(tempPayment);
    printEnabled = ReceiptPrinterManager.isPrinterConfigured(this) &&
      menu.getReceiptOptions().isEnabled() &&
      menu.getReceiptOptions().getPrintableTenders().contains(TenderType.FAST_CASH);
    dialog.dismiss();
    processOrder(tempOrder);
  }

  @Override
  public void onCreditCardEntered(CreditCardInfo creditCardInfo) {
    btnManualCC.setEnabled(true);
    SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
    long locationGroupId = sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
    // A card already saved as DECLINED for this location group is refused at once. processOrder
    // saves cards as declined when an order paid with them is declined.
    CreditCard creditCard = CreditCardUtils.findCreditCard(this, locationGroupId, creditCardInfo);
    if (creditCard != null && creditCard.getStatus() == CreditCardStatus.DECLINED) {
      DialogHelper.showCreditCardErrorDialog(this, CreditCardValidationResult.DECLINED, ccErrorDialogDismissListener);
    } else {
      try {
        clearCreditCardViews = true;
        if (menu.isTaxByPaymentTypeEnabled()) {
          tempOrder = ShoppingCart.getInstance().generateDigitalOrder(getApplicationContext());
        } else {
          tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
        }
        // Attaches the partial payments already taken before the remaining balance is read for
        // this payment.
        tempOrder.setPayments(currentPayments);
        tempPayment = new OrderPaymentMagTek();
        tempPayment.setType(TenderType.CREDIT_MANUAL);
        tempPayment.setTip(ShoppingCart.getInstance().getTip());
        tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
        tempPayment.setAmount(tempOrder.getRemainingBalance());
        // The email saved with a known card is reused for the receipt; an unknown card leaves it
        // null.
        tempPayment.setEmail(creditCard != null ? creditCard.getEmail() : null);
        if (menu.getTenderTypes().getCredit().isSurchargeEnabled() && (!ShoppingCart.getInstance().isCurrentlyTab() || ShoppingCart.getInstance().getTab().isLocal())) {
          tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
          CreditCardUtils.calculateSurcharge(tempPayment);
        }
        ((OrderPaymentMagTek) tempPayment).setCreditCardInfo(creditCardInfo);
        // Shows the entered card in the card views. clearCreditCardViews, set above, blanks them
        // again if the flow is cancelled.
        ccNumberView.setText(creditCardInfo.getMaskedNumber(this));
        ccNameView.setText(creditCardInfo.getNameForDisplay(this));
        ccExpirationView.setText(creditCardInfo.getExpirationForDisplay(this));
        setCreditCardIcon(creditCardInfo.getType());
        currentFlow = TenderType.CREDIT_MANUAL;
        if (!locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
          showTipDialog(tempPayment, null);
        } else {
          ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
        }
      } catch (DataIntegrityException e) {
        DialogHelper.showDataIntegrityErrorDialog(this);
      }
    }
  }

  @Override
  public void onCreditCardEntryCancelled() {
    btnManualCC.setEnabled(true);
    processing = false;
    resetPayments();
  }

  @Override
  public void onTipPositiveClick(BigDecimal tip, String receipt) {
    tempPayment.setEmail(receipt);
    onTipPositiveClick(tip, false);
  }

  @Override
  public void onTipPositiveClick(BigDecimal tip, boolean sendReceipt) {
    // sendReceipt sets printing for every branch. The branches differ by currentFlow: fixed tip
    // edit, open loop with nothing to pay, patron funds, and every other payment.
    printEnabled = sendReceipt;
    if (currentFlow == null) { // Fixed tip, not part of a payment flow
      ShoppingCart.getInstance().setGratuity(tip);
      ShoppingCart.getInstance().setFixedTipDisabledByManager(true);
      updateTotalViews();
    } else if (currentFlow == TenderType.OPEN_LOOP && tempOrder.getRemainingBalanceWithoutTip().compareTo(BigDecimal.ZERO) == 0 && tip.compareTo(BigDecimal.ZERO) == 0) {
      processOrder(tempOrder);
    } else if (currentFlow == TenderType.PATRON_LOADED_FUNDS) {
      OrderPaymentPatronLoadedFunds patronPayment = (OrderPaymentPatronLoadedFunds) tempPayment;
      BigDecimal newTotal = patronPayment.getAmount().add(tip);
      if (newTotal.compareTo(patronPayment.getCashlessTag().getClosedLoop().getPatronLoadedFunds().getBalance()) <= 0) {
        tempPayment.setTip(tip);
        tempPayment.setAmount(newTotal);
        tempOrder.setTip(tip);
        if (menu.isTaxByPaymentTypeEnabled()) {
          tempOrder.setGrandTotal(ShoppingCart.getInstance().getDigitalTotalWithoutTip().add(tip));
        } else {
          tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(tip));
        }
      } else {
        tempPayment.setAmount(patronPayment.getCashlessTag().getClosedLoop().getPatronLoadedFunds().getBalance());
        tempPayment.setTip(tempPayment.getAmount().subtract(tempPayment.getAmountBeforeTip()));
        tempOrder.setTip(tip);
        if (menu.isTaxByPaymentTypeEnabled()) {
          tempOrder.setGrandTotal(ShoppingCart.getInstance().getDigitalTotalWithoutTip().add(tip));
        } else {
          tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(tip));
        }
        BigDecimal remainingAmountWithTip = tip.subtract(tempPayment.getTip());
        OrderPaymentOpenLoop openLoop = new OrderPaymentOpenLoop();
        openLoop.setType(TenderType.OPEN_LOOP);
        openLoop.setAmount(remainingAmountWithTip);
        openLoop.setTip(remainingAmountWithTip);
        // The open-loop payment is filled from the same tag, so the PIN and payment profile match
        // the patron payment. Its surcharge is worked out on the tip amount it carries.
        openLoop.setSurchargePercentage(menu.getTenderTypes().getOpenLoop().getSurchargePercentage());
        openLoop.getOpenLoopInformation().setCashlessTagId(patronPayment.getCashlessTag().getId());
        openLoop.getOpenLoopInformation().setPatronCreditCardPaymentProfileId(patronPayment.getCashlessTag().getOpenLoop().getPatronPaymentProfileId());
        openLoop.getOpenLoopInformation().setPin(patronPayment.getCashlessTag().getPin());
        openLoop.getOpenLoopInformation().setUid(patronPayment.getCashlessTag().getUid());
        CreditCardUtils.calculateSurcharge(openLoop);
        // The capped patron payment is committed to the current payments and to this order
        // (which holds a copy of them). From now on tempPayment refers to the new open-loop
        // payment, which goes through the open-loop PIN step.
        currentPayments.add(tempPayment);
        tempOrder.getPayments().add(tempPayment);
        tempPayment = openLoop;
        currentFlow = TenderType.OPEN_LOOP;
      }
      // continueSecondStep now asks for the PIN of whichever payment is current: patron funds,
      // showing the order grand total, or the new open-loop payment, showing its own amount.
      continueSecondStep();
    } else {
      // Card and open-loop flows: the tip goes on both order and payment. The grand total is
      // rebuilt as the cart total without tip plus this tip, using digital totals for card and
      // open-loop tenders under tax by payment type.
      tempOrder.setTip(tip);
      if (menu.isTaxByPaymentTypeEnabled() && (tempPayment.getType() == TenderType.CREDIT_MANUAL ||
        tempPayment.getType() == TenderType.CREDIT_SWIPE ||
        tempPayment.getType() == TenderType.CREDIT_DIP ||
        tempPayment.getType() == TenderType.CREDIT_TAP ||
        tempPayment.getType() == TenderType.OPEN_LOOP)) {
        tempOrder.setGrandTotal(ShoppingCart.getInstance().getDigitalTotalWithoutTip().add(tip));
      } else {
        tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip().add(tip));
      }
      tempPayment.setTip(tip);
      // The amount is reset from getTotalBeforeSurcharge before the surcharge is worked out again
      // on the new amount.
      tempPayment.setAmount(tempPayment.getTotalBeforeSurcharge());
      CreditCardUtils.calculateSurcharge(tempPayment);
      continueSecondStep();
    }
  }

  @Override
  public void onTipCancelled() {
    // Leaves the flow: blanks card views set by it, drops the drafts and partial payments, and
    // re-enables Credit. restartReaders also releases the guard.
    if (clearCreditCardViews) {
      clearCreditCardViews();
      clearCreditCardViews = false;
    }
    currentFlow = null;
    tempOrder = null;
    tempPayment = null;
    btnCredit.setEnabled(true);
    resetPayments();
    restartReaders();
  }

  @Override
  public void onPrintedReceiptChosen() {
    // Each receipt option sets printEnabled and passes the current flow on to continueSecondStep.
    // The email choice also stores the address on the draft payment.
    printEnabled = true;
    continueSecondStep();
  }

  @Override
  public void onEmailReceiptChosen(String email) {
    printEnabled = false;
    tempPayment.setEmail(email);
    continueSecondStep();
  }

  @Override
  public void onNoReceiptChosen() {
    printEnabled = false;
    continueSecondStep();
  }

  @Override
  public void onReceiptCancelled() {
    // Same cleanup as onTipCancelled, for a flow abandoned at the receipt options step.
    if (clearCreditCardViews) {
      clearCreditCardViews();
      clearCreditCardViews = false;
    }
    currentFlow = null;
    tempOrder = null;
    tempPayment = null;
    btnCredit.setEnabled(true);
    resetPayments();
    restartReaders();
  }

  @Override
  public void onCouponPositiveClick(DialogFragment dialog, Coupon coupon) {
    // Applies the coupon to the cart, then refreshes the totals and the item rows.
    // updateTotalViews also disables the coupon button while a coupon is set.
    ShoppingCart.getInstance().applyCoupon(coupon);
    updateTotalViews();
    adapter.notifyDataSetChanged();
    dialog.dismiss();
    processing = false;
  }

  @Override
  public void onCouponNegativeClick() {
    btnApplyCoupon.setEnabled(true);
    processing = false;
  }

  @Override
  public void onSignatureEntered(DialogFragment dialog, String signatureFile) {
    // The signature file goes on the payment, which joins the draft order only now, and the order
    // is sent.
    tempPayment.setSignature(signatureFile);
    tempOrder.getPayments().add(tempPayment);
    dialog.dismiss();
    processOrder(tempOrder);
  }

  @Override
  public void onSignatureCancelled(DialogFragment dialog) {
    // Cleans up like onTipCancelled and also re-enables the manual card button, because the
    // signature step can follow manual entry.
    dialog.dismiss();
    if (clearCreditCardViews) {
      clearCreditCardViews();
      clearCreditCardViews = false;
    }
    btnManualCC.setEnabled(true);
    btnCredit.setEnabled(true);
    currentFlow = null;
    tempOrder = null;
    tempPayment = null;
    restartReaders();
    resetPayments();
  }

  @Override
  public void onPinVerified(DialogFragment dialog) {
    // After the PIN, open loop may still need a signature unless the location group forces
    // signatures off; patron funds go straight to processing. Other flows do nothing here.
    dialog.dismiss();
    if (currentFlow == TenderType.OPEN_LOOP) {
      boolean forceDisableSignature = locationGroup != null && locationGroup.isForceDisableSignature();
      if (!forceDisableSignature && menu.getTenderTypes().getOpenLoop().isSignatureEnabled()) {
        SignatureDialog.newInstance(tempPayment.getAmount()).show(getFragmentManager(), "SignatureDialog");
      } else {
        tempOrder.getPayments().add(tempPayment);
        processOrder(tempOrder);
      }
    } else if (currentFlow == TenderType.PATRON_LOADED_FUNDS) {
      tempOrder.getPayments().add(tempPayment);
      processOrder(tempOrder);
    }
  }

  @Override
  public void onPinVerificationCancelled(DialogFragment dialog) {
    // Drops the draft order and partial payments, including any funds payments taken from the tag,
    // then restarts the readers.
    currentFlow = null;
    tempOrder = null;
    dialog.dismiss();
    restartReaders();
    resetPayments();
  }

  @Override
  public void onServiceFeeChosen(int serviceFee) {
    // The rate is stored on both the cart and its tab, and the tab is saved at once, so the change
    // is kept even if no payment follows. The button only shows for tabs, so getTab is not null
    // here.
    ShoppingCart.getInstance().setServiceFeeRate(serviceFee);
    ShoppingCart.getInstance().getTab().setServiceFeeRate(serviceFee);
    new TabDao(this).update(ShoppingCart.getInstance().getTab());
    btnServiceFee.setEnabled(true);
    updateTotalViews();
    processing = false;
  }

  @Override
  public void onServiceFeeCancelled() {
    btnServiceFee.setEnabled(true);
    processing = false;
  }

  @Override
  public void onGratuityEntered(BigDecimal gratuity) {
    // Adds to the existing gratuity instead of replacing it: 3.00 entered on top of 2.00 gives
    // 5.00. The tab's tips are then set from the cart's getTip and saved.
    ShoppingCart.getInstance().setGratuity(ShoppingCart.getInstance().getGratuity().add(gratuity));
    gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
    ShoppingCart.getInstance().getTab().setTips(ShoppingCart.getInstance().getTip());
    new TabDao(this).update(ShoppingCart.getInstance().getTab());
    updateTotalViews();
    btnGratuity.setEnabled(true);
    processing = false;
  }

  @Override
  public void onGratuityCancelled() {
    btnGratuity.setEnabled(true);
    processing = false;
  }

  @Override
  public void onEMVOrderApproved(Order order) {
    onOrderApproved(order, null);
  }

  @Override
  public void onEMVCancelled() {
    tempOrder = null;
    tempPayment = null;
    btnCredit.setEnabled(true);
  }

  @Override
  public void onCreditCardSwiped(EmvSwipeData data, String email) {
  }

  private void registerDeviceReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // RECEIVER_NOT_EXPORTED keeps other apps from sending these reader intents. It also gives the
    // explicit export flag that newer platform versions require for receivers registered at run
    // time.
    ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private BroadcastReceiver getRfidReceiver() {
    // Handles RFID tag reads. The guard drops reads while a flow is open. A uid longer than four
    // characters starts the cashless flow; anything else shows a bad read alert, and dismissing it
    // releases the guard.
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!processing) {
          processing = true;
          String uid = intent.getStringExtra("com.garbevia.tools.device.EXTRA_UID");
          if (uid != null && uid.length() > 4) {
            startCashlessFlow(uid);
          } else {
            DialogHelper.showOKAlert(ShoppingCartActivity.this,
                                     R.string.dlg_msg_bad_tag_read,
                                     R.string.dlg_title_bad_tag_read,
                                     (dialog, which) -> processing = false);
          }
        }
      }
    };
  }

  private BroadcastReceiver getEMVSwipeReceiver() {
    // The reader result arrives with the card data as a serializable map. Only an MSR result that
    // has data goes on to validation, and BAD_SWIPE shows an error. Any other result is ignored.
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!processing) {
          BBDeviceController.CheckCardResult result = (BBDeviceController.CheckCardResult) intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_RESULT");
          // BBDeviceController card data
          Map<String, String> answer = null;
          Serializable extra = intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA");
          if (extra != null) {
            try {
              // Generic types are erased, so this cast only checks for a Map; the catch covers an
              // extra that is not a Map at all.
              answer = (Map<String, String>) extra;
            } catch (ClassCastException e) {
              Log.e(TAG, "Unable to cast the C2X Walker answer", e);
            }
          }
          if (result == BBDeviceController.CheckCardResult.MSR && answer != null) {
            EmvSwipeData data = new EmvSwipeData(answer);
            validateTracks(data);
          } else if (result == BBDeviceController.CheckCardResult.BAD_SWIPE) {
            DialogHelper.showCreditCardErrorDialog(ShoppingCartActivity.this, CreditCardValidationResult.BAD_SWIPE, ccErrorDialogDismissListener);
          }
        }
      }
    };
  }

  private BroadcastReceiver getMagTekSwipeReceiver() {
    // The track string from the other card reader goes straight to validation, which also sets the
    // guard.
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!processing) {
          String tracks = intent.getStringExtra("com.garbevia.tools.device.EXTRA_TRACKS");
          validateTracks(tracks);
        }
      }
    };
  }

  protected void processCashCalculator() {
    // Builds the cash draft and opens the calculator style set on the menu. Both calculator
    // dialogs use the same fragment tag, and their results return through the
    // CashCalculatorDialogListener methods.
    try {
      populateCashOrderAndPayment();
      if (menu.getTenderTypes().getCash().getDisplayType() == CashCalculatorDisplayType.INPUT) {
        CashCalculatorInputDialog.newInstance(tempPayment).show(getFragmentManager(), "CashCalculatorInputDialog");
      } else {
        CashCalculatorButtonsDialog.newInstance(tempPayment).show(getFragmentManager(), "CashCalculatorInputDialog");
      }
    } catch (DataIntegrityException e) {
      DialogHelper.showDataIntegrityErrorDialog(this);
    }
  }

  private void populateCashOrderAndPayment() throws DataIntegrityException {
    tempPayment = new OrderPayment();
    tempPayment.setType(TenderType.CASH);
    // The cash-discounted order applies only when no other payment exists yet. A mixed payment
    // uses the regular order with the tip dropped and the grand total reset to the total without
    // tip, so the cash payment carries no tip.
    if (menu.getTenderTypes().getCash().isCashDiscountEnabled() && currentPayments.isEmpty()) {
      tempOrder = ShoppingCart.getInstance().generateCashDiscountedOrder(this);
    } else {
      tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
      tempOrder.setTip(BigDecimal.ZERO);
      tempOrder.setGrandTotal(ShoppingCart.getInstance().getTotalWithoutTip());
    }
    // Attaches the partial payments first so the remaining balance below covers only what they
    // left to pay.
    tempOrder.setPayments(currentPayments);
    BigDecimal amount = tempOrder.getRemainingBalance();
    // The amount is rounded down to a whole number of coins, and the difference is kept as the
    // rounding loss. With a denomination of 0.05 and 10.07 due, the remainder 0.02 is the loss and
    // 10.05 is charged.
    if (menu.getTenderTypes().getCash().isCoinRoundingEnabled()) {
      BigDecimal denomination = menu.getTenderTypes().getCash().getCoinRoundingType().getDenomination();
      BigDecimal loss = amount.remainder(denomination).setScale(2, RoundingMode.HALF_UP);
      amount = amount.subtract(loss).setScale(2, RoundingMode.HALF_UP);
      tempPayment.setCoinRoundingType(menu.getTenderTypes().getCash().getCoinRoundingType());
      tempPayment.setCoinRoundedAmountLoss(loss);
    } else {
      tempPayment.setCoinRoundingType(CoinRoundingType.NONE);
    }
    tempPayment.setAmount(amount);
    tempPayment.setAmountBeforeTip(amount);
  }

  protected void restartReaders() {
    // Releases the guard and, when swiping is enabled and Credit is not visible, starts the EMV
    // swipe reader again.
    processing = false;
    if (menu.getTenderTypes().getCredit().getSwipe().isEnabled() && btnCredit.getVisibility() != View.VISIBLE) {
      FCSDeviceManager.startEmvSwipeReader();
    }
  }

  protected void updateTotalViews() {
    // Reset on every call and set again below only when the cash amount shown comes out as zero.
    useCashOnCloseOut = false;
    orderItemsCountView.setText(getResources().getQuantityString(R.plurals.order_items_count,
      ShoppingCart.getInstance().getItemsCounter(), ShoppingCart.getInstance().getItemsCounter()));
    BigDecimal digitalOrderTotal;
    BigDecimal cashTotal;
    boolean digital = false;
    // Amounts left to pay are both totals minus each committed payment, rounded to cents. Example:
    // a grand total of 20.00 with a sponsor payment of 12.50 leaves 7.50. Any sponsor funds
    // payment marks the sale as digital.
    if (currentPayments.size() > 0) {
      paymentAdapter.notifyDataSetChanged();
      paymentsView.setVisibility(View.VISIBLE);
      digitalOrderTotal = ShoppingCart.getInstance().getDigitalGrandTotal();
      cashTotal = ShoppingCart.getInstance().getGrandTotal();
      for (OrderPayment payment : currentPayments) {
        digitalOrderTotal = digitalOrderTotal.subtract(payment.getAmount());
        cashTotal = cashTotal.subtract(payment.getAmount());
        if (payment.getType() == TenderType.SPONSOR_LOADED_FUNDS) {
          digital = true;
        }
      }
      digitalOrderTotal = digitalOrderTotal.setScale(2, RoundingMode.HALF_UP);
      cashTotal = cashTotal.setScale(2, RoundingMode.HALF_UP);
    } else {
      paymentsView.setVisibility(View.GONE);
      digitalOrderTotal = ShoppingCart.getInstance().getDigitalGrandTotal();
      cashTotal = ShoppingCart.getInstance().getGrandTotal();
    }
    orderTotalView.setText(DisplayPriceFormatter.format(cashTotal, menu.getCurrency()));
    // With tax by payment type, a digital sale hides the cash total and shows only the digital
    // amount left. Otherwise both show, and the cash one leaves out the cart tip.
    if (menu.isTaxByPaymentTypeEnabled()) {
      if (digital) {
        cashOrderTotalView.setVisibility(View.GONE);
        digitalOrderTotalView.setText(getString(R.string.label_value_digital_order_total, DisplayPriceFormatter.format(digitalOrderTotal, menu.getCurrency())));
      } else {
        cashOrderTotalView.setVisibility(View.VISIBLE);
        digitalOrderTotalView.setText(getString(R.string.label_value_digital_order_total, DisplayPriceFormatter.format(digitalOrderTotal, menu.getCurrency())));
        cashOrderTotalView.setText(getString(R.string.label_value_cash_order_total, DisplayPriceFormatter.format(cashTotal.subtract(ShoppingCart.getInstance().getTip()), menu.getCurrency())));
      }
    } else {
      orderTotalView.setText(DisplayPriceFormatter.format(cashTotal, menu.getCurrency()));
    }
    subtotalView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getItemsTotal(), menu.getCurrency()));
    totalTaxView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTaxesTotal(), menu.getCurrency()));
    // The service fee label includes the rate only when one above zero is set.
    if (ShoppingCart.getInstance().isCurrentlyTab()) {
      viewServiceFee.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getServiceFee(), menu.getCurrency()));
      if (ShoppingCart.getInstance().getServiceFeeRate() > 0) {
        labelServiceFee.setText(getString(R.string.label_service_fee_rate, ShoppingCart.getInstance().getServiceFeeRate()));
      } else {
        labelServiceFee.setText(getString(R.string.label_service_fee));
      }
    }
    // The Cash button shows an amount only with coin rounding or cash discount. With rounding, it
    // is the rounded cart total (cash discounted when no payments exist) minus each payment's
    // amount before tip, raised to zero if negative. For example, 10.05 against a 10.07 payment
    // gives -0.02, shown as 0. A zero there makes Close Out pay through cash.
    if (menu.getTenderTypes().getCash().isEnabled() && cashTotal.compareTo(BigDecimal.ZERO) > 0) { // unless the order total is $0
      boolean showCashAmount = false;
      boolean useCashDiscount = menu.getTenderTypes().getCash().isCashDiscountEnabled() && currentPayments.isEmpty();
      if (menu.getTenderTypes().getCash().isCoinRoundingEnabled()) {
        cashTotal = ShoppingCart.getInstance().getTotalWithoutTipCoinRounded(useCashDiscount);
        for (OrderPayment payment : currentPayments) {
          cashTotal = cashTotal.subtract(payment.getAmountBeforeTip());
        }
        if (cashTotal.compareTo(BigDecimal.ZERO) < 0) {
          cashTotal = BigDecimal.ZERO;
        }
        showCashAmount = true;
      } else if (useCashDiscount) {
        cashTotal = ShoppingCart.getInstance().getCashDiscountedGrandTotal();
        showCashAmount = true;
      }
      if (showCashAmount) {
        btnCash.setText(getString(R.string.btn_cash_with_amount, DisplayPriceFormatter.format(cashTotal, menu.getCurrency())));
        if (cashTotal.compareTo(BigDecimal.ZERO) == 0) {
          useCashOnCloseOut = true;
        }
      } else {
        btnCash.setText(getString(R.string.btn_cash));
      }
    }
    // Close Out replaces Cash once nothing is left. For a digital sale under tax by payment type
    // the digital amount decides, and Cash stays hidden either way. Otherwise the cash amount
    // decides, which may be the rounded or discounted figure from above.
    if (digital && menu.isTaxByPaymentTypeEnabled()) {
      if (digitalOrderTotal.compareTo(BigDecimal.ZERO) == 0) {
        btnCloseOut.setVisibility(View.VISIBLE);
        btnCash.setVisibility(View.INVISIBLE);
      } else {
        btnCloseOut.setVisibility(View.INVISIBLE);
        btnCash.setVisibility(View.INVISIBLE);
      }
    } else if (cashTotal.compareTo(BigDecimal.ZERO) == 0) {
      btnCloseOut.setVisibility(View.VISIBLE);
      btnCash.setVisibility(View.INVISIBLE);
    } else {
      btnCloseOut.setVisibility(View.INVISIBLE);
      if (menu.getTenderTypes().getCash().isEnabled()) {
        btnCash.setVisibility(View.VISIBLE);
      }
    }
    // Coupons are allowed only with no sponsor funds payment, no coupon yet, and some
    // regular-priced items left to discount.
    if (!digital && ShoppingCart.getInstance().getCoupon() == null &&
      ShoppingCart.getInstance().getRegularPriceItemsTotal().compareTo(BigDecimal.ZERO) > 0) {
      btnApplyCoupon.setEnabled(true);
    } else {
      btnApplyCoupon.setEnabled(false);
    }
    // Keeps the fixed tip display current after changes such as a manager override.
    if (locationGroup.isFixedTipEnabled()) {
      gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
    }
  }

  protected void showProductChangeDialog(int position) {
    // The dialog gets the row's position in the cart's item list and reports back through
    // onModifyShoppingCartItem.
    ModifyShoppingCartItemDialog dialog = ModifyShoppingCartItemDialog.newInstance(position);
    dialog.show(getFragmentManager(), "ModifyShoppingCartItemDialog");
  }

  protected void processOrder(final Order order) {
    final ProgressDialog progressDialog = DialogHelper.showProgressDialog(ShoppingCartActivity.this, getString(R.string.dlg_msg_processing_order));
    // Surcharge totals on the order are adjusted before it is sent.
    CreditCardUtils.adjustSurchargeTotal(order);
    OrderManager orderManager = new OrderManager(this);
    // OrderManager sends the order using the menu's local sending type. Results are observed on
    // the main thread, so the handlers can touch views and dialogs.
    orderManager.processOrder(this, order, menu.getLocalOrderSendingType(this))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(result -> {
        // Processed and batched results both count as approved.
        if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED
          || result.getType() == ProcessOrderResultType.RESPONSE_ORDER_BATCHED) {
          onOrderApproved(order, progressDialog);
        } else if (result.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
          // On a decline, each manual or swiped card in the order is saved as a DECLINED card for
          // this location group, with first six, last four, expiry and email. Later attempts with
          // that card are then refused by the findCreditCard checks before anything is sent.
          for (OrderPayment payment : order.getPayments()) {
            if (payment.getType() == TenderType.CREDIT_MANUAL || payment.getType() == TenderType.CREDIT_SWIPE) {
              if (payment instanceof OrderPaymentMagTek) {
                OrderPaymentMagTek magTekPayment = (OrderPaymentMagTek) payment;
                CreditCardDao ccDao = new CreditCardDao(this);
                CreditCard creditCard = new CreditCard();
                creditCard.setFirstSix(magTekPayment.getCreditCardInfo().getFirstSix());
                creditCard.setLastFour(magTekPayment.getCreditCardInfo().getLastFour());
                try {
                  // The expiry parts are kept encrypted on the card info and are decrypted with
                  // the Keyczar keys read from app resources. If that fails, the error is logged
                  // and the card is saved without an expiry.
                  Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
                  creditCard.setExpiryMonth(crypter.decrypt(magTekPayment.getCreditCardInfo().getEncryptedExpirationMonth()));
                  creditCard.setExpiryYear(crypter.decrypt(magTekPayment.getCreditCardInfo().getEncryptedExpirationYear()));
                } catch (KeyczarException e) {
                  Log.wtf(TAG, "Unable to decrypt expiry date", e);
                }
                creditCard.setEmail(payment.getEmail());
                SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                long locationGroupId = sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
                creditCard.setLocationGroupId(locationGroupId);
                creditCard.setStatus(CreditCardStatus.DECLINED);
                ccDao.save(creditCard);
              } else if (payment instanceof OrderPaymentAnywhereCommerce) {
                OrderPaymentAnywhereCommerce emvPayment = (OrderPaymentAnywhereCommerce) payment;
                CreditCardDao ccDao = new CreditCardDao(this);
                CreditCard creditCard = new CreditCard();
                String maskedPAN = emvPayment.getEmvSwipeData().getMaskedPAN();
                // First six and last four are cut from the masked PAN, which needs at least six
                // characters.
                creditCard.setFirstSix(maskedPAN.substring(0, 6));
                creditCard.setLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                creditCard.setExpiryMonth(emvPayment.getEmvSwipeData().getExpiryMonth());
                creditCard.setExpiryYear(emvPayment.getEmvSwipeData().getExpiryYear());
                creditCard.setEmail(payment.getEmail());
                SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                long locationGroupId = sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
                creditCard.setLocationGroupId(locationGroupId);
                creditCard.setStatus(CreditCardStatus.DECLINED);
                ccDao.save(creditCard);
              }
            }
          }
          // Every failure blanks the card views and shows the error dialog. Dismissing that dialog
          // resets the drafts, the guard and the partial payments.
          progressDialog.dismiss();
          clearCreditCardViews();
          orderNotProcessed(result);
        } else {
          progressDialog.dismiss();
          clearCreditCardViews();
          orderNotProcessed(result);
        }
      }, e -> {
        // Stream errors get the generic server error dialog, with the same reset when it is
        // dismissed.
        Log.e(TAG, "Order not processed", e);
        progressDialog.dismiss();
        clearCreditCardViews();
        orderNotProcessed();
      });
  }

  private void onOrderApproved(Order order, ProgressDialog progressDialog) {
    // A paid tab is deleted from local storage.
    if (order.isTab()) {
      TabDao tabDao = new TabDao(this);
      tabDao.delete(ShoppingCart.getInstance().getTab());
    }
    // Redeemed item tokens are added up per token id (getAppliedCashlessTagPromotionId) across the
    // order items and taken off the stored tokens. Example: two rows of 2 and 1 against the same
    // token take 3 from its quantity.
    if (menu.getTenderTypes().getClosedLoop().getItemTokens().isEnabled()) {
      Map<Long, Integer> redeemedTokenQuantities = new HashMap<>();
      for (OrderItem orderItem : order.getItems()) {
        if (orderItem.getStatus() == ProductStatus.DISCOUNTED && orderItem.getDiscounts().get(0).getType() == DiscountType.TOKEN_DISCOUNTED) {
          int quantity = redeemedTokenQuantities.get(orderItem.getDiscounts().get(0).getAppliedCashlessTagPromotionId()) == null ? 0
            : redeemedTokenQuantities.get(orderItem.getDiscounts().get(0).getAppliedCashlessTagPromotionId());
          redeemedTokenQuantities.put(orderItem.getDiscounts().get(0).getAppliedCashlessTagPromotionId(), quantity + orderItem.getQuantity());
        }
      }
      if (redeemedTokenQuantities.size() > 0) {
        ItemTokenDao itemTokenDao = new ItemTokenDao(this);
        for (Long promotionTokenId : redeemedTokenQuantities.keySet()) {
          ItemToken itemToken = new ItemToken();
          itemToken.setId(promotionTokenId);
          itemToken = itemTokenDao.findOneByExample(itemToken);
          itemToken.setQuantity(itemToken.getQuantity() - redeemedTokenQuantities.get(promotionTokenId));
          itemTokenDao.save(itemToken);
        }
      }
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // The completion dialog shows before printing starts. Dismissing it
    // (onPaymentCompleteDialogDismiss) clears the cart and finishes.
    PaymentCompleteDialog.newInstance(order).show(getFragmentManager(), "PaymentCompleteDialog");
    if (printEnabled) {
      printReceipts(order);
    }
    // Kitchen and bar tickets print for every approved order, whatever receipt option was chosen.
    printKitchenBarReceipts(order);
    boolean openDrawer = false;
    // Each funds payment reduces the local balance. Sponsor balances are raised to zero if they go
    // negative; patron balances are rounded but allowed below zero. The cash drawer opens at most
    // once, at the first payment whose tender is in the menu's drawer tenders.
    for (OrderPayment payment : order.getPayments()) {
      if (payment instanceof OrderPaymentSponsorLoadedFunds) {
        OrderPaymentSponsorLoadedFunds sponsorPayment = (OrderPaymentSponsorLoadedFunds) payment;
        SponsorLoadedFunds funds = new SponsorLoadedFunds();
        funds.setId(sponsorPayment.getSponsorLoadedFundsInformation().getSponsorLoadedFundsId());
        SponsorLoadedFundsDao dao = new SponsorLoadedFundsDao(this);
        funds = dao.findOneByExample(funds);
        if (funds != null) {
          BigDecimal balance = funds.getBalance().subtract(sponsorPayment.getAmount()).setScale(2, RoundingMode.HALF_UP);
          if (balance.compareTo(BigDecimal.ZERO) < 0) {
            balance = BigDecimal.ZERO;
          }
          funds.setBalance(balance);
          dao.update(funds);
        }
      } else if (payment instanceof OrderPaymentPatronLoadedFunds) {
        OrderPaymentPatronLoadedFunds patronPayment = (OrderPaymentPatronLoadedFunds) payment;
        PatronLoadedFunds loadedFunds = new PatronLoadedFunds();
        loadedFunds.setId(patronPayment.getPatronLoadedFundsInformation().getPatronLoadedFundsId());
        PatronLoadedFundsDao dao = new PatronLoadedFundsDao(this);
        loadedFunds = dao.findOneByExample(loadedFunds);
        if (loadedFunds != null) {
          loadedFunds.setBalance(loadedFunds.getBalance().subtract(patronPayment.getAmount()).setScale(2, RoundingMode.HALF_UP));
          dao.update(loadedFunds);
        }
      }
      if (!openDrawer && menu.getOpenCashDrawerTenders().contains(payment.getType())) {
        openCashDrawer();
        openDrawer = true;
      }
    }
  }

  protected void printReceipts(Order order) {
    final ProgressDialogFragment progressDialog =
      ProgressDialogFragment.newInstance(getString(R.string.dlg_msg_printing_receipts));
    progressDialog.show(getFragmentManager(), "ProgressDialogFragment");
    // Each failed print offers a retry that calls this method again with the same order.
    ReceiptPrinterManager.printReceipt(this, order, menu.getReceiptOptions())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(result -> {
        progressDialog.dismiss();
        if (result.getType() != PrintingJobResult.SUCCESS) {
          DialogHelper.showPrinterErrorDialog(this, result, (dialog, which) -> printReceipts(order), null);
        }
      }, e -> {
        progressDialog.dismiss();
        DialogHelper.showPrinterErrorDialog(this, new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()), (dialog, which) -> printReceipts(order), null);
        Log.e(TAG, "Unable to print", e);
      });
  }

  /**
   * Prints the order on the kitchen and bar printers, if any is configured
   */
  protected void printKitchenBarReceipts(final Order order) {
    final boolean kitchenPrinterConfigured = ReceiptPrinterManager.isKitchenPrinterConfigured(this);
    final boolean barPrinterConfigured = ReceiptPrinterManager.isBarPrinterConfigured(this);
    // Skips the job and its progress dialog when neither printer is configured.
    if (kitchenPrinterConfigured || barPrinterConfigured ) {
      printKitchenBarReceipts(order, true, true);
    }
  }

  /**
   * Prints the order on the kitchen and/or bar printers; a retry only repeats the failed ones
   */
  protected void printKitchenBarReceipts(final Order order, final boolean printKitchen, final boolean printBar) {
    final ProgressDialogFragment dialog =
      ProgressDialogFragment.newInstance(getString(R.string.dlg_msg_printing_kitchen_bar_receipts));
    dialog.show(getFragmentManager(), "KitchenBarProgressDialogFragment");
    // The job runs on the AsyncTask thread pool and reports on the main thread. A stream error has
    // no per-printer flags, so its retry repeats both printers requested in this call.
    ReceiptPrinterManager.printKitchenAndBarItems(this, order, printKitchen, printBar, false)
      .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(result -> {
        dialog.dismiss();
        if (result.getType() != PrintingJobResult.SUCCESS) {
          DialogHelper.showPrinterErrorDialog(this, result,
            (errorDialog, which) -> printKitchenBarReceipts(order, result.isPrintKitchenFailed(), result.isPrintBarFailed()),
            null);
        }
      }, e -> {
        dialog.dismiss();
        DialogHelper.showPrinterErrorDialog(this,
          new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()),
          (errorDialog, which) -> printKitchenBarReceipts(order, printKitchen, printBar),
          null);
        Log.e(TAG, "Unable to print", e);
      });
  }

  protected void openCashDrawer() {
    // Failures offer a retry; no progress dialog is shown while the drawer opens.
    ReceiptPrinterManager.openCashDrawer(this).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
      if (result.getType() != PrintingJobResult.SUCCESS) {
        DialogHelper.showPrinterErrorDialog(this, result, (dialog, which) -> openCashDrawer(), null);
      }
    }, e -> {
      DialogHelper.showPrinterErrorDialog(this, new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, e.getMessage()), (dialog, which) -> openCashDrawer(), null);
      Log.e(TAG, "Unable to open drawer", e);
    });
  }

  protected void startCashlessFlow(String uid) {
    // Tag uids are uppercased, and byte-reversed first if the device preference asks for it,
    // before they are matched against stored tags of this location group.
    uid = reverseUid(uid);
    CashlessTag cashlessTag = new CashlessTag();
    cashlessTag.setUid(uid);
    SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
    long locationGroupId = sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
    cashlessTag.setLocationGroupId(locationGroupId);
    CashlessTagDao cashlessTagDao = new CashlessTagDao(this, FetchType.EAGER);
    cashlessTag = cashlessTagDao.findOneByExample(cashlessTag);
    // An unknown tag, or one whose status is not IN_USE, is rejected. Dismissing the alert
    // releases the guard.
    if (cashlessTag == null || cashlessTag.getStatus() != CashlessTagStatus.IN_USE) {
      DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_uid_not_found, uid), R.string.dlg_title_uid_not_found,
        (dialog, which) -> processing = false);
    } else {
      // The closed-loop steps run as a chain: item tokens (never on tabs), sponsor funds, patron
      // funds, then open loop. The sponsor step is skipped when the menu disables it. Each step
      // passes on whether it applied anything, so the last step can tell a useful tap from one
      // that did nothing.
      if (!ShoppingCart.getInstance().isCurrentlyTab() &&
          menu.getTenderTypes().getClosedLoop().getItemTokens().isEnabled()) {
        verifyItemTokensStep(cashlessTag);
      } else {
        if (menu.getTenderTypes().getClosedLoop().getSponsorLoadedFunds().isEnabled()) {
          verifySponsorLoadedFundsStep(cashlessTag, false);
        } else {
          verifyPatronLoadedFunds(cashlessTag, false);
        }
      }
    }
  }

  private void verifyItemTokensStep(CashlessTag cashlessTag) {
    List<Long> validPromotionIds = menu.getTenderTypes().getClosedLoop().getItemTokens().getPromotionIds();
    boolean someApplied = false;
    // Needs promotion ids on the menu and tokens on the tag; otherwise the chain moves on to
    // sponsor funds.
    if (validPromotionIds != null && validPromotionIds.size() > 0 &&
        cashlessTag.getClosedLoop().getItemTokens() != null &&
        cashlessTag.getClosedLoop().getItemTokens().size() > 0) {
      List<RegularPricedOrderedShoppingCartItem> regularPriceItems = new ArrayList<>();
      // Counts the items already discounted by this tag's tokens, per promotion, so the same
      // tokens are not spent twice in one cart.
      LongSparseArray<Integer> wristbandPromotionItemQuantities = new LongSparseArray<>(); // Key is the promotionId
      for (ShoppingCartItem shoppingCartItem : ShoppingCart.getInstance().getShoppingCartItems()) {
        if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE) {
          RegularPricedOrderedShoppingCartItem regularPriceItem = new RegularPricedOrderedShoppingCartItem();
          regularPriceItem.setShoppingCartItem(shoppingCartItem);
          regularPriceItem.setDisplayPrice(shoppingCartItem.getProduct().getDisplayPrice());
          regularPriceItems.add(regularPriceItem);
        } else if (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED &&
          shoppingCartItem.getDiscounts().get(0).getType() == DiscountType.TOKEN_DISCOUNTED &&
          shoppingCartItem.getDiscounts().get(0).getAppliedWristbandId() == cashlessTag.getId()) {
          int quantity = wristbandPromotionItemQuantities.get(shoppingCartItem.getDiscounts().get(0).getAppliedPromotionId(), 0);
          wristbandPromotionItemQuantities.put(shoppingCartItem.getDiscounts().get(0).getAppliedPromotionId(),
            quantity + shoppingCartItem.getQuantity());
        }
      }
      if (!regularPriceItems.isEmpty()) {
        // Regular items are sorted by their own compareTo, which decides the order in which tokens
        // cover them.
        Collections.sort(regularPriceItems);
        // For each usable token, available = token quantity minus what this tag already covers in
        // the cart. Whole items are covered while they fit, and the first item that does not fit
        // is split. Example: 3 available against items of 2 and 4: the 2 is fully covered, then 1
        // of the 4.
        for (ItemToken itemToken : cashlessTag.getClosedLoop().getItemTokens()) {
          int appliedQuantity = wristbandPromotionItemQuantities.get(itemToken.getPromotionId(), 0);
          int availableQuantity = itemToken.getQuantity() - appliedQuantity;
          if (validPromotionIds.contains(itemToken.getPromotionId()) && itemToken.getQuantity() > 0 && availableQuantity > 0) {
            List<RegularPricedOrderedShoppingCartItem> toBeRemoved = new ArrayList<>();
            for (RegularPricedOrderedShoppingCartItem item : regularPriceItems) {
              // Can work with just part of it or this item entirely
              if (item.getShoppingCartItem().getQuantity() <= availableQuantity) {
                applyTokenDiscountedStatus(item.getShoppingCartItem(), item.getShoppingCartItem().getQuantity(), itemToken.getId(), cashlessTag.getId(), itemToken.getPromotionId());
                availableQuantity -= item.getShoppingCartItem().getQuantity();
                toBeRemoved.add(item);
                someApplied = true;
                if (availableQuantity == 0) {
                  break;
                }
              } else {
                applyTokenDiscountedStatus(item.getShoppingCartItem(), availableQuantity, itemToken.getId(), cashlessTag.getId(), itemToken.getPromotionId());
                someApplied = true;
                break;
              }
            }
            // Fully covered items leave the pool. A split item stays and can take the next token.
            regularPriceItems.removeAll(toBeRemoved);
            if (regularPriceItems.isEmpty()) {
              break;
            }
          }
        }
        if (someApplied) {
          adapter.notifyDataSetChanged();
          updateTotalViews();
        }
        // A zero total after tokens skips sponsor funds and goes to patron funds.
        if (ShoppingCart.getInstance().getGrandTotal().compareTo(BigDecimal.ZERO) == 0) {
          verifyPatronLoadedFunds(cashlessTag, someApplied);
        } else {
          verifySponsorLoadedFundsStep(cashlessTag, someApplied);
        }
      } else {
        verifySponsorLoadedFundsStep(cashlessTag, false);
      }
    } else {
      verifySponsorLoadedFundsStep(cashlessTag, false);
    }
  }

  private void verifySponsorLoadedFundsStep(CashlessTag cashlessTag, boolean someApplied) {
    List<Long> validSponsorIds = menu.getTenderTypes().getClosedLoop().getSponsorLoadedFunds().getSponsorIds();
    BigDecimal remainingTotal;
    if (menu.isTaxByPaymentTypeEnabled()) {
      // Remaining = cart balance without tip (digital under tax by payment type) minus each
      // committed payment's amount before tip.
      remainingTotal = ShoppingCart.getInstance().getDigitalBalanceWithoutTip();
    } else {
      remainingTotal = ShoppingCart.getInstance().getBalanceWithoutTip();
    }
    for (OrderPayment orderPayment : currentPayments) {
      remainingTotal = remainingTotal.subtract(orderPayment.getAmountBeforeTip());
    }
    if (remainingTotal.compareTo(BigDecimal.ZERO) > 0 && validSponsorIds != null && validSponsorIds.size() > 0 &&
        cashlessTag.getClosedLoop().getSponsorLoadedFunds() != null &&
        cashlessTag.getClosedLoop().getSponsorLoadedFunds().size() > 0) {
      // The tag's sponsor fund list is sorted in place by its own ordering. Each eligible fund (a
      // menu sponsor, positive balance, not already used by this tag) then pays what it can.
      // Example: 10.00 remaining with funds of 4.00 and 15.00: the first pays 4.00, the second the
      // last 6.00, and the loop stops.
      Collections.sort(cashlessTag.getClosedLoop().getSponsorLoadedFunds());
      for (SponsorLoadedFunds sponsorLoadedFunds : cashlessTag.getClosedLoop().getSponsorLoadedFunds()) {
        if (validSponsorIds.contains(sponsorLoadedFunds.getSponsorId()) && sponsorLoadedFunds.getBalance().compareTo(BigDecimal.ZERO) > 0 && !checkSponsorLoadedFundsInUse(cashlessTag.getUid(), sponsorLoadedFunds.getSponsorId())) {
          OrderPaymentSponsorLoadedFunds sponsorLoadedFundsPayment = new OrderPaymentSponsorLoadedFunds();
          sponsorLoadedFundsPayment.setType(TenderType.SPONSOR_LOADED_FUNDS);
          sponsorLoadedFundsPayment.setEmail(sponsorLoadedFunds.getEmail());
          sponsorLoadedFundsPayment.setSponsorLoadedFundsInformation(new SponsorLoadedFundsInformation());
          sponsorLoadedFundsPayment.getSponsorLoadedFundsInformation().setSponsorLoadedFundsId(sponsorLoadedFunds.getId());
          sponsorLoadedFundsPayment.getSponsorLoadedFundsInformation().setSponsorId(sponsorLoadedFunds.getSponsorId());
          sponsorLoadedFundsPayment.getSponsorLoadedFundsInformation().setSponsorName(getSponsorName(sponsorLoadedFunds.getSponsorId()));
          sponsorLoadedFundsPayment.getSponsorLoadedFundsInformation().setCashlessTagId(cashlessTag.getId());
          sponsorLoadedFundsPayment.getSponsorLoadedFundsInformation().setUid(cashlessTag.getUid());
          if (sponsorLoadedFunds.getBalance().compareTo(remainingTotal) < 0) {
            sponsorLoadedFundsPayment.setAmount(sponsorLoadedFunds.getBalance());
            sponsorLoadedFundsPayment.setAmountBeforeTip(sponsorLoadedFunds.getBalance());
            remainingTotal = remainingTotal.subtract(sponsorLoadedFundsPayment.getAmountBeforeTip());
            currentPayments.add(sponsorLoadedFundsPayment);
            someApplied = true;
          } else {
            sponsorLoadedFundsPayment.setAmount(remainingTotal);
            sponsorLoadedFundsPayment.setAmountBeforeTip(remainingTotal);
            currentPayments.add(sponsorLoadedFundsPayment);
            someApplied = true;
            break;
          }
        }
      }
      if (someApplied) {
        updateTotalViews();
      }
      // Patron funds come next in both branches, carrying whether anything has been applied so
      // far.
      verifyPatronLoadedFunds(cashlessTag, someApplied);
    } else {
      verifyPatronLoadedFunds(cashlessTag, someApplied);
    }
  }

  private void verifyPatronLoadedFunds(CashlessTag cashlessTag, boolean someApplied) {
    // Needs patron funds enabled on the menu and a positive balance on the tag; otherwise the
    // chain goes straight to open loop.
    if (menu.getTenderTypes().getClosedLoop().getPatronLoadedFunds().isEnabled() &&
        cashlessTag.getClosedLoop().getPatronLoadedFunds() != null &&
        cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance().compareTo(BigDecimal.ZERO) > 0) {
      try {
        BigDecimal remainingTotal;
        if (menu.isTaxByPaymentTypeEnabled()) {
          remainingTotal = getDigitalRemainingBalance();
          tempOrder = ShoppingCart.getInstance().generateDigitalOrder(this);
        } else {
          remainingTotal = getRemainingBalance();
          tempOrder = ShoppingCart.getInstance().generateOrder(this);
        }
        // When the balance does not exceed what remains, the whole balance is committed at once,
        // with no PIN step of its own, and open loop is offered for the rest. Example: 20.00
        // remaining and a 15.00 balance commit 15.00, and open loop sees 5.00.
        if (remainingTotal.compareTo(cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance()) >= 0) {
          OrderPaymentPatronLoadedFunds patronLoadedFundsPayment = new OrderPaymentPatronLoadedFunds();
          patronLoadedFundsPayment.setType(TenderType.PATRON_LOADED_FUNDS);
          patronLoadedFundsPayment.setAmount(cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance());
          patronLoadedFundsPayment.setAmountBeforeTip(cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance());
          patronLoadedFundsPayment.setEmail(cashlessTag.getPatron().getEmail());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setCashlessTagId(cashlessTag.getId());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setPatronLoadedFundsId(cashlessTag.getClosedLoop().getPatronLoadedFunds().getId());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setPin(cashlessTag.getPin());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setUid(cashlessTag.getUid());
          patronLoadedFundsPayment.setCashlessTag(cashlessTag);
          currentPayments.add(patronLoadedFundsPayment);
          updateTotalViews();
          verifyOpenLoopStep(cashlessTag, true);
        } else {
          // Otherwise the balance covers the rest. The payment is for the remaining amount and
          // becomes the draft, and the tip dialog shows unless tipping is off or fixed.
          OrderPaymentPatronLoadedFunds patronLoadedFundsPayment = new OrderPaymentPatronLoadedFunds();
          patronLoadedFundsPayment.setType(TenderType.PATRON_LOADED_FUNDS);
          patronLoadedFundsPayment.setAmount(remainingTotal);
          patronLoadedFundsPayment.setAmountBeforeTip(remainingTotal);
          patronLoadedFundsPayment.setEmail(cashlessTag.getPatron().getEmail());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setCashlessTagId(cashlessTag.getId());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setPatronLoadedFundsId(cashlessTag.getClosedLoop().getPatronLoadedFunds().getId());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setPin(cashlessTag.getPin());
          patronLoadedFundsPayment.getPatronLoadedFundsInformation().setUid(cashlessTag.getUid());
          patronLoadedFundsPayment.setCashlessTag(cashlessTag);
          tempPayment = patronLoadedFundsPayment;
          currentFlow = TenderType.PATRON_LOADED_FUNDS;
          // The draft order gets the committed payments now. The patron payment joins it only
          // after PIN entry, in onPinVerified.
          tempOrder.getPayments().addAll(currentPayments);
          if (locationGroup.isFixedTipEnabled() || !menu.getTipSettings().isEnabled()) {
            continueSecondStep();
          } else {
            if (menu.getTenderTypes().getOpenLoop().isEnabled() && cashlessTag.getOpenLoop() != null &&
              cashlessTag.getOpenLoop().getStatus() == OpenLoopStatus.ACTIVE) {
              showTipDialog(tempPayment, null);
            } else {
              // Without an active open loop, the tip dialog receives the balance left over: 15.00
              // against 12.00 due gives 3.00.
              BigDecimal remaining = cashlessTag.getClosedLoop().getPatronLoadedFunds().getBalance().subtract(remainingTotal);
              showTipDialog(tempPayment, remaining);
            }
          }
        }
      } catch (DataIntegrityException e) {
        DialogHelper.showDataIntegrityErrorDialog(this);
      }
    } else {
      verifyOpenLoopStep(cashlessTag, someApplied);
    }
  }

  private void verifyOpenLoopStep(CashlessTag cashlessTag, boolean someApplied) {
    // Open loop charges the tag's linked payment profile for whatever remains, after a tip and
    // then a PIN through continueSecondStep.
    if (menu.getTenderTypes().getOpenLoop().isEnabled() && cashlessTag.getOpenLoop() != null && cashlessTag.getOpenLoop().getStatus() == OpenLoopStatus.ACTIVE) {
      currentFlow = TenderType.OPEN_LOOP;
      try {
        if (menu.isTaxByPaymentTypeEnabled()) {
          tempOrder = ShoppingCart.getInstance().generateDigitalOrder(getApplicationContext());
        } else {
          tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
        }
        tempOrder.setPayments(currentPayments);
        tempPayment = new OrderPaymentOpenLoop();
        tempPayment.setType(TenderType.OPEN_LOOP);
        // Amount and amount before tip both start as the remaining balance without tip;
        // onTipPositiveClick adds the tip later.
        tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
        tempPayment.setAmount(tempOrder.getRemainingBalanceWithoutTip());
        tempPayment.setEmail(cashlessTag.getPatron().getEmail());
        if (menu.getTenderTypes().getOpenLoop().isSurchargeEnabled() && (!ShoppingCart.getInstance().isCurrentlyTab() || ShoppingCart.getInstance().getTab().isLocal())) {
          tempPayment.setSurchargePercentage(menu.getTenderTypes().getOpenLoop().getSurchargePercentage());
          CreditCardUtils.calculateSurcharge(tempPayment);
        }
        ((OrderPaymentOpenLoop) tempPayment).setOpenLoopInformation(new OpenLoopInformation());
        ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setCashlessTagId(cashlessTag.getId());
        ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setUid(cashlessTag.getUid());
        ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setPatronCreditCardPaymentProfileId(cashlessTag.getOpenLoop().getPatronPaymentProfileId());
        ((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().setPin(cashlessTag.getPin());
        if (locationGroup.isFixedTipEnabled() || !menu.getTipSettings().isEnabled()) {
          // With no tip dialog, a zero remaining balance means the earlier steps covered the
          // order, so the tap ends without an open-loop payment and the readers restart.
          if (tempOrder.getRemainingBalanceWithoutTip().compareTo(BigDecimal.ZERO) > 0) {
            continueSecondStep();
          } else {
            restartReaders();
          }
        } else {
          showTipDialog(tempPayment, null);
        }
      } catch (DataIntegrityException e) {
        DialogHelper.showDataIntegrityErrorDialog(this);
      }
    } else {
      // Nothing from open loop. A tap that applied something else just restarts the readers;
      // otherwise the alert tells a declined open loop apart from an unknown tag.
      if (someApplied) {
        restartReaders();
      } else {
        if (cashlessTag.getOpenLoop() != null && cashlessTag.getOpenLoop().getStatus() == OpenLoopStatus.DECLINED) {
          DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_uid_declined, cashlessTag.getUid()), R.string.dlg_title_uid_declined,
            (dialog, which) -> restartReaders());
        } else {
          DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_uid_not_found, cashlessTag.getUid()), R.string.dlg_title_uid_not_found,
            (dialog, which) -> restartReaders());
        }
      }
    }
  }

  protected void validateTracks(final String magnePrintData) {
    // Block further reads while this swipe is handled
    processing = true;
    // EncryptedPaymentData parses the raw track string, and only a VALID status goes on.
    EncryptedPaymentData data = new EncryptedPaymentData(this, magnePrintData);
    if (data.getStatus() == CreditCardValidationResult.VALID) {
      SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
      long locationGroupId = sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
      CreditCard creditCard = CreditCardUtils.findCreditCard(this, locationGroupId, data);
      if (creditCard != null && creditCard.getStatus() == CreditCardStatus.DECLINED) {
        DialogHelper.showCreditCardErrorDialog(this, CreditCardValidationResult.DECLINED, ccErrorDialogDismissListener);
      } else {
        // Copies the encrypted card fields into a CreditCardInfo for the payment. A known card's
        // saved email goes to the receipt; an unknown card passes an empty string.
        CreditCardInfo creditCardInfo = new CreditCardInfo();
        creditCardInfo.setCardholderName(data.getEncryptedCardHolderName());
        creditCardInfo.setType(data.getCardType());
        creditCardInfo.setNumber(data.getEncryptedNumber());
        creditCardInfo.setLastFour(data.getLastFour());
        creditCardInfo.setFirstSix(data.getFirstSix());
        creditCardInfo.setEncryptedExpirationMonth(data.getEncryptedExpirationMonth());
        creditCardInfo.setEncryptedExpirationYear(data.getEncryptedExpirationYear());
        creditCardInfo.setTrack1(data.getEncryptedTrack1());
        creditCardInfo.setTrack2(data.getEncryptedTrack2());
        creditCardInfo.setTrack3(data.getEncryptedTrack3());
        creditCardInfo.setRawData(data.getEncryptedRawCardData());
        creditCardInfo.setEntryType(CreditCardEntryType.CREDIT_SWIPE_UNENCRYPTED_HEAD);
        startCreditCardSwipeFlow(creditCardInfo, creditCard == null ? "" : creditCard.getEmail());
      }
    } else {
      DialogHelper.showCreditCardErrorDialog(this, data.getStatus(), ccErrorDialogDismissListener);
    }
  }

  protected void validateTracks(final EmvSwipeData data) {
    // Same steps for data from the chip reader: validation, the declined-card lookup, then the
    // swipe flow. For this path the guard is set inside startCreditCardSwipeFlow.
    CreditCardValidationResult status = CreditCardUtils.validateWalkerC2XData(data);
    if (status == CreditCardValidationResult.VALID) {
      SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
      long locationGroupId = sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
      CreditCard creditCard = CreditCardUtils.findCreditCard(this, locationGroupId, data);
      if (creditCard != null && creditCard.getStatus() == CreditCardStatus.DECLINED) {
        DialogHelper.showCreditCardErrorDialog(this, CreditCardValidationResult.DECLINED, ccErrorDialogDismissListener);
      } else {
        startCreditCardSwipeFlow(data, creditCard == null ? "" : creditCard.getEmail());
      }
    } else {
      DialogHelper.showCreditCardErrorDialog(this, status, ccErrorDialogDismissListener);
    }
  }

  protected void startCreditCardSwipeFlow(EmvSwipeData data, String email) {
    // Drafts a CREDIT_SWIPE payment for the remaining balance with the reader data and shows the
    // card. Tip or receipt options come next, then continueSecondStep asks for a signature when
    // the menu and location group allow it.
    processing = true;
    clearCreditCardViews = true;
    currentFlow = TenderType.CREDIT_SWIPE;
    try {
      if (menu.isTaxByPaymentTypeEnabled()) {
        tempOrder = ShoppingCart.getInstance().generateDigitalOrder(getApplicationContext());
      } else {
        tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
      }
      tempOrder.setPayments(currentPayments);
      tempPayment = new OrderPaymentAnywhereCommerce();
      tempPayment.setType(TenderType.CREDIT_SWIPE);
      tempPayment.setTip(ShoppingCart.getInstance().getTip());
      tempPayment.setAmount(tempOrder.getRemainingBalance());
      tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
      tempPayment.setEmail(email);
      if (menu.getTenderTypes().getCredit().isSurchargeEnabled() && (!ShoppingCart.getInstance().isCurrentlyTab() || ShoppingCart.getInstance().getTab().isLocal())) {
        tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
        CreditCardUtils.calculateSurcharge(tempPayment);
      }
      ((OrderPaymentAnywhereCommerce) tempPayment).setEmvSwipeData(data);
      ccNumberView.setText(CreditCardUtils.maskCreditCardNumber(data.getMaskedPAN()));
      ccNameView.setText(data.getCardholderName());
      ccExpirationView.setText(getString(R.string.date_MM_yy, data.getExpiryDate().substring(2, 4), data.getExpiryDate().substring(0, 2)));
      setCreditCardIcon(CreditCardUtils.getCreditCardType(data.getMaskedPAN()));
      if (!locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
        showTipDialog(tempPayment, null);
      } else {
        ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
      }
    } catch (DataIntegrityException e) {
      DialogHelper.showDataIntegrityErrorDialog(this);
    }
  }

  protected void startCreditCardSwipeFlow(CreditCardInfo data, String email) {
    // Same flow with card info built from a track swipe. Here the guard was already set in
    // validateTracks.
    currentFlow = TenderType.CREDIT_SWIPE;
    clearCreditCardViews = true;
    try {
      if (menu.isTaxByPaymentTypeEnabled()) {
        tempOrder = ShoppingCart.getInstance().generateDigitalOrder(getApplicationContext());
      } else {
        tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
      }
      tempOrder.setPayments(currentPayments);
      tempPayment = new OrderPaymentMagTek();
      tempPayment.setType(TenderType.CREDIT_SWIPE);
      tempPayment.setTip(ShoppingCart.getInstance().getTip());
      tempPayment.setAmountBeforeTip(tempOrder.getRemainingBalanceWithoutTip());
      tempPayment.setAmount(tempOrder.getRemainingBalance());
      tempPayment.setEmail(email);
      if (menu.getTenderTypes().getCredit().isSurchargeEnabled() && (!ShoppingCart.getInstance().isCurrentlyTab() || ShoppingCart.getInstance().getTab().isLocal())) {
        tempPayment.setSurchargePercentage(menu.getTenderTypes().getCredit().getSurchargePercentage());
        CreditCardUtils.calculateSurcharge(tempPayment);
      }
      ((OrderPaymentMagTek) tempPayment).setCreditCardInfo(data);
      ccNumberView.setText(data.getMaskedNumber(this));
      ccNameView.setText(data.getNameForDisplay(this));
      ccExpirationView.setText(data.getExpirationForDisplay(this));
      setCreditCardIcon(CreditCardUtils.getCreditCardType(data.getFirstSix()));
      if (!locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
        showTipDialog(tempPayment, null);
      } else {
        ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
      }
    } catch (DataIntegrityException e) {
      DialogHelper.showDataIntegrityErrorDialog(this);
    }
  }

  protected void orderNotProcessed(ProcessOrderResult processOrderResult) {
    // The defaults fit connection failures, which keep them. A process error adds the server
    // message, then falls through to default for the server error title.
    int message = R.string.title_error_no_connection;
    String errorMessage = getString(R.string.error_volley_error);
    switch (processOrderResult.getType()) {
      case RESPONSE_NO_INTERNET:
      case RESPONSE_APP_SERVER_CONNECT_FAILED:
        break;
      case RESPONSE_SERVER_TIMEOUT:
        message = R.string.title_error_timeout;
        break;
      case RESPONSE_PROCESS_ERROR:
        errorMessage = getString(R.string.dlg_msg_order_error, processOrderResult.getMessage());
      default:
        message = R.string.title_error_server;
        break;
      case RESPONSE_ORDER_BATCH_ERROR:
        message = R.string.dlg_title_order_not_batched;
        errorMessage = getString(R.string.dlg_msg_order_not_batched);
        break;
      case RESPONSE_ORDER_DECLINED:
        message = R.string.dlg_title_order_declined;
        errorMessage = getString(R.string.dlg_msg_order_declined);
        break;
    }
    // Dismissing resets the drafts, partial payments and guard and re-enables Credit and Cash.
    // processOrder has already blanked the card views.
    DialogHelper.showOKAlert(this, errorMessage, message,
      (dialog, which) -> {
        tempPayment = null;
        tempOrder = null;
        processing = false;
        btnCredit.setEnabled(true);
        btnCash.setEnabled(true);
        resetPayments();
      });
  }

  protected void orderNotProcessed() {
    // Generic error dialog for stream failures, with the same reset when it is dismissed.
    DialogHelper.showOKAlert(this, getString(R.string.error_volley_error),
                             R.string.title_error_server,
                             (dialog, which) -> {
                             tempPayment = null;
                             tempOrder = null;
                             processing = false;
                             btnCredit.setEnabled(true);
                             btnCash.setEnabled(true);
                             resetPayments();
    });
  }

  protected void clearCreditCardViews() {
    ccNumberView.setText("");
    ccNameView.setText("");
    ccExpirationView.setText("");
    // Resource id 0 clears the card icon.
    ccIcon.setImageResource(0);
  }

  protected void continueSecondStep() {
    // Second step for each tender: signature or direct send for card entry and swipe, PIN for open
    // loop and patron funds, and the EMV dialog for dip. Switching on a null currentFlow throws,
    // so callers must set it first.
    boolean forceDisableSignature = locationGroup != null && locationGroup.isForceDisableSignature();
    switch (currentFlow) {
    case CREDIT_MANUAL:
      if (!forceDisableSignature && menu.getTenderTypes().getCredit().getManual().isSignatureEnabled()) {
        SignatureDialog.newInstance(tempPayment.getAmount()).show(getFragmentManager(), "SignatureDialog");
      } else {
        tempOrder.getPayments().add(tempPayment);
        processOrder(tempOrder);
      }
    break;
    case STORED_CREDIT_SWIPE:case CREDIT_SWIPE:
      if (!forceDisableSignature && menu.getTenderTypes().getCredit().getSwipe().isSignatureEnabled()) {
        SignatureDialog.newInstance(tempPayment.getAmount()).show(getFragmentManager(), "SignatureDialog");
      } else {
        tempOrder.getPayments().add(tempPayment);
        processOrder(tempOrder);
      }
    break;
    case OPEN_LOOP:
      // The open-loop PIN dialog shows this payment's amount, while the patron funds one shows the
      // order grand total.
      PinVerificationDialog.newInstance(((OrderPaymentOpenLoop) tempPayment).getOpenLoopInformation().getPin(),
                                        tempPayment.getAmount(), tempOrder.getTip(), tempOrder.getServiceFee()).show(
        getFragmentManager(), "PinVerificationDialog");
    break;
    case CREDIT_DIP:
        // The EMV dialog receives the draft payment and the committed payments, and reports back
        // through onEMVOrderApproved or onEMVCancelled.
        EMVDialog.newInstance(tempOrder.getTip(), tempPayment, currentPayments, EMVDialog.FlowType.NORMAL)
          .show(getFragmentManager(), "EMVDialog");
      break;
    case PATRON_LOADED_FUNDS:
      PinVerificationDialog.newInstance(((OrderPaymentPatronLoadedFunds) tempPayment).getCashlessTag().getPin(),
        tempOrder.getGrandTotal(), tempOrder.getTip(), tempOrder.getServiceFee()).show(
        getFragmentManager(), "PinVerificationDialog");
    break;
    default:
      break;
    }
  }

  protected void setCreditCardIcon(final CreditCardType type) {
    // Card types not listed leave the current icon as it is, and a null type would throw from the
    // switch.
    switch (type) {
      case AMERICAN_EXPRESS:
        ccIcon.setImageResource(R.drawable.ic_amex);
        break;
      case DISCOVER:
        ccIcon.setImageResource(R.drawable.ic_discover);
        break;
      case MASTER_CARD:
        ccIcon.setImageResource(R.drawable.ic_mastercard);
        break;
      case VISA:
        ccIcon.setImageResource(R.drawable.ic_visa);
        break;
      default:
        break;
    }
  }

  protected void processStoredCreditCard() {
    SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
    CreditCard creditCard;
    // Expects a current tab. Picks the card stored on it (track data first, then reader data) and
    // checks for a saved decline. Returns without doing anything when the tab has no card.
    if (ShoppingCart.getInstance().getTab().getMagtekPayment() != null) {
      CreditCardInfo magtek = ShoppingCart.getInstance().getTab().getMagtekPayment();
      creditCard = CreditCardUtils.findCreditCard(this, sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0), magtek);
      tempPayment = new OrderPaymentMagTek();
      ((OrderPaymentMagTek) tempPayment).setCreditCardInfo(ShoppingCart.getInstance().getTab().getMagtekPayment());
    } else if (ShoppingCart.getInstance().getTab().getEmvPayment() != null) {
      EmvSwipeData emv = ShoppingCart.getInstance().getTab().getEmvPayment();
      creditCard = CreditCardUtils.findCreditCard(this, sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0), emv);
      tempPayment = new OrderPaymentAnywhereCommerce();
      ((OrderPaymentAnywhereCommerce) tempPayment).setEmvSwipeData(ShoppingCart.getInstance().getTab().getEmvPayment());
    } else {
      return;
    }
    if (creditCard != null && creditCard.getStatus() == CreditCardStatus.DECLINED) {
      DialogHelper.showCreditCardErrorDialog(this, CreditCardValidationResult.DECLINED, ccErrorDialogDismissListener);
    } else {
      try {
        // The payment is rebuilt after the decline check. This draft uses the regular order and
        // cart balances, with no surcharge and no committed payments attached.
        tempOrder = ShoppingCart.getInstance().generateOrder(getApplicationContext());
        if (ShoppingCart.getInstance().getTab().getMagtekPayment() != null) {
          tempPayment = new OrderPaymentMagTek();
          ((OrderPaymentMagTek) tempPayment).setCreditCardInfo(ShoppingCart.getInstance().getTab().getMagtekPayment());
        } else if (ShoppingCart.getInstance().getTab().getEmvPayment() != null) {
          tempPayment = new OrderPaymentAnywhereCommerce();
          ((OrderPaymentAnywhereCommerce) tempPayment).setEmvSwipeData(ShoppingCart.getInstance().getTab().getEmvPayment());
        }
        tempPayment.setType(TenderType.CREDIT_SWIPE);
        tempPayment.setAmountBeforeTip(ShoppingCart.getInstance().getBalanceWithoutTip());
        tempPayment.setTip(ShoppingCart.getInstance().getTip());
        tempPayment.setAmount(ShoppingCart.getInstance().getRemainingBalance());
        tempPayment.setEmail(creditCard != null ? creditCard.getEmail() : null);
        currentFlow = TenderType.CREDIT_SWIPE;
        if (!locationGroup.isFixedTipEnabled() && menu.getTipSettings().isEnabled()) {
          showTipDialog(tempPayment, null);
        } else {
          ReceiptOptionsDialog.newInstance(tempPayment).show(getFragmentManager(), "ReceiptOptionsDialog");
        }
      } catch (DataIntegrityException e) {
        DialogHelper.showDataIntegrityErrorDialog(this);
      }
    }
  }

  protected String reverseUid(String uid) {
    // A device preference decides whether bytes are reversed. The result is uppercased either way,
    // and a null uid throws.
    SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
    boolean reverseByteOrder = sp.getBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", false);
    if (reverseByteOrder) {
      return ByteUtils.reverseByteString(uid).toUpperCase();
    } else {
      return uid.toUpperCase();
    }
  }

  protected BigDecimal getRemainingBalance() {
    // Grand total minus each committed payment's full amount, tip included, rounded to cents. With
    // no payments the grand total is returned unrounded. Example: 25.00 with a 10.00 payment
    // leaves 15.00.
    if (currentPayments.size() > 0) {
      BigDecimal remainingBalance = ShoppingCart.getInstance().getGrandTotal();
      for (OrderPayment orderPayment : currentPayments) {
        remainingBalance = remainingBalance.subtract(orderPayment.getAmount());
      }
      return remainingBalance.setScale(2, RoundingMode.HALF_UP);
    } else {
      return ShoppingCart.getInstance().getGrandTotal();
    }
  }

  protected BigDecimal getDigitalRemainingBalance() {
    // Same sum taken over the digital grand total.
    if (currentPayments.size() > 0) {
      BigDecimal remainingBalance = ShoppingCart.getInstance().getDigitalGrandTotal();
      for (OrderPayment orderPayment : currentPayments) {
        remainingBalance = remainingBalance.subtract(orderPayment.getAmount());
      }
      return remainingBalance.setScale(2, RoundingMode.HALF_UP);
    } else {
      return ShoppingCart.getInstance().getDigitalGrandTotal();
    }
  }

  protected void resetPayments() {
    // Clears the committed payments and redraws the totals. The payments adapter shares this list,
    // so its rows empty too.
    currentPayments.clear();
    updateTotalViews();
  }

  private boolean checkSponsorLoadedFundsInUse(String uid, long sponsorId) {
    // True if a committed sponsor payment already uses this sponsor from the same tag uid, so a
    // repeat tap cannot spend the same sponsor funds twice.
    if (currentPayments.size() > 0) {
      for (OrderPayment orderPayment : currentPayments) {
        if (orderPayment instanceof OrderPaymentSponsorLoadedFunds) {
          OrderPaymentSponsorLoadedFunds sponsorPayment = (OrderPaymentSponsorLoadedFunds) orderPayment;
          if (sponsorPayment.getSponsorLoadedFundsInformation().getUid().equals(uid) &&
            sponsorPayment.getSponsorLoadedFundsInformation().getSponsorId() == sponsorId) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private void applyTokenDiscountedStatus(ShoppingCartItem item,
                                          int tokenQuantityRedeemed,
                                          long itemTokenId,
                                          long wristbandId,
                                          long promotionId) {
    // Moves tokenQuantityRedeemed units of item into a zero-priced token-discounted row. If a row
    // for the same product and token already exists it grows by that count; otherwise the item
    // itself is converted (all units) or a new row is split off (some units).
    boolean found = false;
    for (ShoppingCartItem shoppingCartItem : ShoppingCart.getInstance().getShoppingCartItems()) {
      if (shoppingCartItem.getProduct().equals(item.getProduct()) &&
        shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED &&
        shoppingCartItem.getDiscounts().get(0).getType() == DiscountType.TOKEN_DISCOUNTED &&
        itemTokenId == shoppingCartItem.getDiscounts().get(0).getAppliedCashlessTagPromotionId()) {
        shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() + tokenQuantityRedeemed);
        OrderItemDiscount discount = shoppingCartItem.getDiscounts().get(0);
        BigDecimal discountDifference = MathUtils.getDiscountDifference(BigDecimal.ZERO, shoppingCartItem.getProduct(), shoppingCartItem.getQuantity());
        discount.setAmount(discountDifference);
        discount.setAmountRedeemed(discountDifference);
        // The newest adding timestamps follow the units that move. With 5 timestamps and 2
        // redeemed, the last 2 go to the discounted row and the first 3 stay.
        ArrayList<Long> addedTimes = new ArrayList<>(item.getAddingTimestamps().subList(item.getAddingTimestamps().size() - tokenQuantityRedeemed, item.getAddingTimestamps().size()));
        shoppingCartItem.getAddingTimestamps().addAll(addedTimes);
        addedTimes = new ArrayList<>(item.getAddingTimestamps().subList(0, item.getAddingTimestamps().size() - tokenQuantityRedeemed));
        item.setAddingTimestamps(addedTimes);
        found = true;
        break;
      }
    }
    // When every unit is redeemed into an existing row, the source item is removed from the cart.
    if (tokenQuantityRedeemed == item.getQuantity()) {
      if (found) {
        ShoppingCart.getInstance().getShoppingCartItems().remove(item);
      } else {
        item.setStatus(ProductStatus.DISCOUNTED);
        item.setUnitPrice(BigDecimal.ZERO);
        item.setDigitalUnitPrice(BigDecimal.ZERO);
        OrderItemDiscount discount = new OrderItemDiscount();
        discount.setType(DiscountType.TOKEN_DISCOUNTED);
        discount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
        BigDecimal discountDifference = MathUtils.getDiscountDifference(BigDecimal.ZERO, item.getProduct(), item.getQuantity());
        discount.setAmount(discountDifference);
        discount.setAmountRedeemed(discountDifference);
        discount.setSequence(1);
        discount.setAppliedCashlessTagPromotionId(itemTokenId);
        discount.setAppliedWristbandId(wristbandId);
        discount.setAppliedPromotionId(promotionId);
        item.getDiscounts().add(discount);
        // The cart is sorted again so the converted row takes its sorted place.
        Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());
      }
    } else {
      item.setQuantity(item.getQuantity() - tokenQuantityRedeemed);
      if (!found) {
        ShoppingCartItem discountedItem = new ShoppingCartItem();
        discountedItem.setProduct(item.getProduct());
        discountedItem.setQuantity(tokenQuantityRedeemed);
        discountedItem.setStatus(ProductStatus.DISCOUNTED);
        discountedItem.setUnitPrice(BigDecimal.ZERO);
        discountedItem.setDigitalUnitPrice(BigDecimal.ZERO);
        OrderItemDiscount discount = new OrderItemDiscount();
        discount.setType(DiscountType.TOKEN_DISCOUNTED);
        discount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
        BigDecimal discountDifference = MathUtils.getDiscountDifference(BigDecimal.ZERO, item.getProduct(), discountedItem.getQuantity());
        discount.setAmount(discountDifference);
        discount.setAmountRedeemed(discountDifference);
        discount.setSequence(1);
        discount.setAppliedCashlessTagPromotionId(itemTokenId);
        discount.setAppliedWristbandId(wristbandId);
        discount.setAppliedPromotionId(promotionId);
        discountedItem.getDiscounts().add(discount);
        ArrayList<Long> addedTimes = new ArrayList<>(item.getAddingTimestamps().subList(item.getAddingTimestamps().size() - tokenQuantityRedeemed, item.getAddingTimestamps().size()));
        discountedItem.getAddingTimestamps().addAll(addedTimes);
        addedTimes = new ArrayList<>(item.getAddingTimestamps().subList(0, item.getAddingTimestamps().size() - tokenQuantityRedeemed));
        item.setAddingTimestamps(addedTimes);
        ShoppingCart.getInstance().getShoppingCartItems().add(discountedItem);
        Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());
      }
    }
  }

  private String getSponsorName(long sponsorId) {
    // The sponsor name comes from the promotion with the sponsor id in this location group; null
    // when none is found.
    PromotionDao promotionDao = new PromotionDao(this);
    Promotion promotion = new Promotion();
    promotion.setId(sponsorId);
    SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
    promotion.setLocationGroupId(sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
    promotion = promotionDao.findOneByExample(promotion);
    return promotion != null ? promotion.getName() : null;
  }

  private void showTipDialog(OrderPayment payment, BigDecimal remaining) {
    // When the committed payments include sponsor or patron funds, the tip dialog also gets the
    // order total and the sponsor funds total rounded to cents. Otherwise it gets only the payment
    // and the remaining value, which may be null.
    if (currentPayments.size() > 0) {
      BigDecimal sponsorLoadedFundsTotal = BigDecimal.ZERO;
      boolean hasCurrencyPayments = false;
      // Sum the sponsor loaded funds payments and note any closed loop payment
      for (OrderPayment orderPayment : currentPayments) {
        if (orderPayment instanceof OrderPaymentSponsorLoadedFunds) {
          sponsorLoadedFundsTotal = sponsorLoadedFundsTotal.add(orderPayment.getAmount());
          hasCurrencyPayments = true;
        } else if (orderPayment instanceof OrderPaymentPatronLoadedFunds) {
          hasCurrencyPayments = true;
        }
      }
      if (hasCurrencyPayments) {
        BigDecimal orderTotal;
        if (menu.isTaxByPaymentTypeEnabled()) {
          orderTotal = ShoppingCart.getInstance().getDigitalOrderTotal();
        } else {
          orderTotal = ShoppingCart.getInstance().getOrderTotal();
        }
        sponsorLoadedFundsTotal = sponsorLoadedFundsTotal.setScale(2, RoundingMode.HALF_UP);
        TipDialog.newInstance(menu.getTipSettings(), payment, orderTotal, sponsorLoadedFundsTotal, remaining).show(getFragmentManager(), "TipDialog");
      } else {
        TipDialog.newInstance(menu.getTipSettings(), payment, remaining).show(getFragmentManager(), "TipDialog");
      }
    } else {
      TipDialog.newInstance(menu.getTipSettings(), payment, remaining).show(getFragmentManager(), "TipDialog");
    }
  }
}
