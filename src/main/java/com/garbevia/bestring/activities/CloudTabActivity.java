/*
 * Extends the shared cart screen with three server round trips for a cloud tab: unlock, save and
 * pay-out. Every exit path (menu item, tab list item, back) calls unlockCloudTab first and hands
 * it the parent's navigation as a Runnable, which runs only after the request ends. Save and
 * pay-out both build their body with generateCloudTabToUpdate from the ShoppingCart singleton's
 * lines plus deletedItems. The boolean in the update URL decides whether that update also releases
 * the lock: save passes true, while the pay-out passes false and then posts the payments. The
 * inherited processing flag blocks a second save while one is in flight, and the dialog and entry
 * callbacks clear it.
 */
package com.garbevia.bestring.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.dialogs.ModifyCloudTabItemDialog;
import com.garbevia.bestring.dialogs.PaymentCompleteDialog;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.enums.StoredCloudTabPaymentStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentMagTek;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.StoredCloudTabPayment;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.models.cloudtabs.CloudTab;
import com.garbevia.bestring.models.cloudtabs.CloudTabItem;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabToUpdate;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.services.CloudTabService;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.webservices.responses.ProcessPaymentResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The cart screen for a cloud tab that TabsHomeActivity fetched and locked for this tablet. Line
 * changes, gratuity and service fee stay in memory until the tab is saved (which also unlocks it)
 * or paid out on the server. Leaving the screen any other way unlocks the tab. Nothing is written
 * to the local tab tables.
 */
public class CloudTabActivity extends ShoppingCartActivity
        implements ModifyCloudTabItemDialog.ModifyCloudTabItemDialogListener {

    private static final String TAG = CloudTabActivity.class.getName();

    /**
     * Lines the server knows (id above 0) that were removed from the cart. They are sent as
     * DELETED in the update's itemsToUpdate.
     */
    private final ArrayList<ShoppingCartItem> deletedItems = new ArrayList<>();

    /**
     * Runs the parent's build first, then shows the save button, which only this cart screen uses.
     */
    @Override
    protected void buildScreen() {
        super.buildScreen();
        btnSaveTab.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Going to the menu or back to the tab list leaves the tab, so it is unlocked first. Back
        // goes through onBackPressed, which unlocks too.
        if (id == R.id.action_menu || id == R.id.action_tab) {
            // The parent's handler runs only once the unlock request has ended, either on success
            // or after the user dismisses the error alert. Returning true now consumes the click,
            // so nothing navigates while the request is in flight.
            unlockCloudTab(() -> super.onOptionsItemSelected(item));
            return true;
        }
        // Any other item is handled by the parent directly, with no unlock.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs later from the Volley callback, so the back press is deferred
        // rather than dropped.
        unlockCloudTab(() -> super.onBackPressed());
    }

    /**
     * Saves the cloud tab as it is now and unlocks it. On success the screen closes back to the
     * tab list; on failure the tab stays open here and locked, so the save can be retried.
     */
    void onSaveTabClick(View view) {
        // A tap while processing is set does nothing. Only the failure paths clear the flag,
        // because success closes the screen.
        if (!processing) {
            processing = true;
            // The id, totals, status and item count used below all come from the cart's tab, which
            // must be a CloudTab for this cast.
            final CloudTab cloudTab = (CloudTab) ShoppingCart.getInstance().getTab();
            final ProgressDialog progress = DialogHelper.showProgressDialog(this,
                    getString(R.string.dialog_please_wait_title));
            // The URL is filled with the tab id and true, the flag that makes this update also
            // release the lock. Locale.US keeps the digits in the path plain ASCII whatever the
            // device locale.
            VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT,
                    String.format(Locale.US, Constants.API_PATH_UPDATE_CLOUD_TAB, cloudTab.getId(), true),
                    GenericResponse.class, generateCloudTabToUpdate(cloudTab),
                    response -> {
                        progress.dismiss();
                        if (response.code == FCSResponse.Code.OK) {
                            // The local summary row is brought in line with what was just saved,
                            // so the tab list shows the new total, item count and status, and no
                            // lock, without waiting for a sync.
                            CloudTabDao cloudTabDao = new CloudTabDao(this);
                            SummarizedCloudTab filter = new SummarizedCloudTab();
                            filter.setId(cloudTab.getId());
                            // The summary may be gone after a resync; the service brings it back.
                            SummarizedCloudTab toBeUpdated = cloudTabDao.findOneByExample(filter);
                            if (toBeUpdated != null) {
                                // The summary keeps the total as a double, so the BigDecimal is
                                // converted; for example 12.50 becomes 12.5.
                                toBeUpdated.setGrandTotal(cloudTab.getGrandTotal().doubleValue());
                                toBeUpdated.setLocked(false);
                                toBeUpdated.setStatus(cloudTab.getStatus());
                                toBeUpdated.setTotalItemsCount(cloudTab.getProductsCounter());
                                cloudTabDao.update(toBeUpdated);
                            }
                            // The service is started on every successful save, whether or not the
                            // local row was found.
                            startService(new Intent(this, CloudTabService.class));
                            // The cart singleton is emptied before finishing, so the next screen
                            // does not start with this tab's lines.
                            ShoppingCart.getInstance().clear();
                            finish();
                        } else {
                            // The flag is cleared here so the same button can retry the save.
                            processing = false;
                            DialogHelper.showOKAlert(this,
                                    getString(R.string.dlg_msg_error_tab_change_status_response_message,
                                            response.message), R.string.dlg_title_error_updating_tab);
                        }
                    }, error -> {
                        // The error path covers requests that got no usable response; it also
                        // clears processing so the save can be tried again.
                        Log.e(TAG, "Unable to save the cloud tab", error);
                        progress.dismiss();
                        processing = false;
                        DialogHelper.showVolleyError(this, R.string.dlg_title_error_updating_tab, error);
                    });
        }
    }

    @Override
    public void onModifyCloudTabItem(DialogFragment dialog, ArrayList<ShoppingCartItem> modifiedItems) {
        // The lines removed by the dialog are appended, not swapped in, so deletions from several
        // edits all reach the next update body.
        dialog.dismiss();
        deletedItems.addAll(modifiedItems);
        // As in the regular cart, any line change drops the coupon and the payments already taken.
        if (ShoppingCart.getInstance().getCoupon() != null) {
            ShoppingCart.getInstance().removeCoupon();
            btnApplyCoupon.setEnabled(true);
            DialogHelper.showOKAlert(this, R.string.dlg_msg_coupon_removed,
                    R.string.dlg_title_coupon_removed);
        }
        // Redraws the cart list from the cart's current lines.
        adapter.notifyDataSetChanged();
        resetPayments();
        // Clears the busy flag so the next tap on the cart is accepted.
        processing = false;
    }

    @Override
    protected void showProductChangeDialog(int position) {
        // Opens the cloud-tab edit dialog for the tapped line; its result comes back through
        // onModifyCloudTabItem.
        ModifyCloudTabItemDialog.newInstance(position)
                .show(getFragmentManager(), "ModifyCloudTabItemDialog");
    }

    /**
     * The rate is kept on the cart and on the cloud tab; it reaches the server with the next save
     * or pay-out.
     */
    @Override
    public void onServiceFeeChosen(int serviceFee) {
        // Both copies are set: the update body is built from the tab, so the rate only reaches the
        // server through the tab's copy.
        ShoppingCart.getInstance().setServiceFeeRate(serviceFee);
        ShoppingCart.getInstance().getTab().setServiceFeeRate(serviceFee);
        // Re-enables the button and clears processing so other actions work again.
        btnServiceFee.setEnabled(true);
        updateTotalViews();
        processing = false;
    }

    /**
     * Gratuities add up, as in the regular cart. The tab's tips are kept in memory until the next
     * save or pay-out.
     */
    @Override
    public void onGratuityEntered(BigDecimal gratuity) {
        // Adds to the gratuity already held rather than replacing it; for example, entering 2.00
        // and then 3.00 leaves 5.00.
        ShoppingCart.getInstance().setGratuity(ShoppingCart.getInstance().getGratuity().add(gratuity));
        // The view and the tab both take getTip(), the value the cart reports after the addition.
        gratuityView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getTip(),
                ShoppingCart.getInstance().getShoppingCartCurrency()));
        ShoppingCart.getInstance().getTab().setTips(ShoppingCart.getInstance().getTip());
        updateTotalViews();
        btnGratuity.setEnabled(true);
        processing = false;
    }

    /**
     * Pays the cloud tab out. The tab's current lines, tip and service fee are sent first without
     * unlocking; then the order's payments are posted to the tab's pay-out. The stored card
     * payment is sent by the id the server gave it. The order carries the tab's own
     * tablet-generated order id.
     */
    @Override
    protected void processOrder(final Order order) {
        // One progress dialog spans both requests; each failure branch, and the end of the success
        // path in onCloudTabPaidOut, dismisses it.
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this,
                getString(R.string.dlg_msg_processing_order));
        final CloudTab cloudTab = (CloudTab) ShoppingCart.getInstance().getTab();
        // The order reuses the tab's own order id instead of a new one, and payOutCloudTab builds
        // the payment ids from it.
        order.setOrderId(cloudTab.getOrderTabletGeneratedId());
        // One timestamp serves as both the order time and the tab's close time.
        order.setTimestamp(Calendar.getInstance().getTimeInMillis());
        order.getTab().setCloseTimestamp(order.getTimestamp());
        // The order is marked REAL_TIME here, and each of its payments is marked the same way in
        // payOutCloudTab.
        order.setSendType(Order.SendType.REAL_TIME);
        // Passing false in the URL keeps the lock through this update, so the tab stays held by
        // this tablet until the pay-out closes it.
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT,
                String.format(Locale.US, Constants.API_PATH_UPDATE_CLOUD_TAB, cloudTab.getId(), false),
                GenericResponse.class, generateCloudTabToUpdate(cloudTab),
                response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        // The pay-out only starts once the server holds the current lines, tip and
                        // service fee.
                        payOutCloudTab(cloudTab, order, progressDialog);
                    } else {
                        progressDialog.dismiss();
                        // Card entry views are cleared on every failure path of both requests.
                        clearCreditCardViews();
                        // A non-OK code becomes RESPONSE_PROCESS_ERROR carrying the server's
                        // message.
                        orderNotProcessed(new ProcessOrderResult(
                                ProcessOrderResultType.RESPONSE_PROCESS_ERROR, response.message));
                    }
                }, error -> {
                    Log.e(TAG, "Unable to update the cloud tab before the pay-out", error);
                    progressDialog.dismiss();
                    clearCreditCardViews();
                    // Errors with no response use the parameterless orderNotProcessed, since there
                    // is no server message to show.
                    orderNotProcessed();
                });
    }

    /**
     * Turns the order's payments into CloudTabPayments and posts them to the tab's pay-out.
     * Approval leads to onCloudTabPaidOut; any other outcome leads to orderNotProcessed, with a
     * result type chosen from the response.
     */
    private void payOutCloudTab(final CloudTab cloudTab, final Order order,
            final ProgressDialog progressDialog) {
        // Looked up once before the loop. Null means no stored card, so every payment is sent as
        // it was taken.
        StoredCloudTabPayment storedPayment = getStoredCardPayment(cloudTab);
        List<CloudTabPayment> payments = new ArrayList<>();
        // Payment ids are "<order id>-<n>", numbered from 1 as OrderManager numbers them.
        int i = 1;
        for (OrderPayment orderPayment : order.getPayments()) {
            orderPayment.setSendType(Order.SendType.REAL_TIME);
            // For order id 123 and two payments, the ids are 123-1 and 123-2.
            orderPayment.setOrderPaymentTabletGeneratedId(order.getOrderId() + "-" + i);
            i++;
            CloudTabPayment payment = new CloudTabPayment(orderPayment);
            // The same id is set on the order's payment, which is kept in history, and on the one
            // sent to the server, so the two match.
            payment.setOrderPaymentTabletGeneratedId(orderPayment.getOrderPaymentTabletGeneratedId());
            // The card on file is the tab's magtek payment, built by CloudTab from the stored
            // payment; the server charges it by the stored payment's id.
            if (storedPayment != null && orderPayment instanceof OrderPaymentMagTek &&
                    ((OrderPaymentMagTek) orderPayment).getCreditCardInfo() == cloudTab.getMagtekPayment()) {
                payment.setId(storedPayment.getId());
                payment.setType(TenderType.STORED_CREDIT_SWIPE);
            }
            payments.add(payment);
        }
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.POST,
                String.format(Locale.US, Constants.API_PATH_CLOUD_TAB_PAY_OUT, cloudTab.getId()),
                ProcessPaymentResponse.class, payments,
                response -> {
                    // Approval needs both an OK code and an APPROVED result; an OK response with
                    // any other result counts as a failure.
                    if (response.code == FCSResponse.Code.OK &&
                            response.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                        onCloudTabPaidOut(cloudTab, order, progressDialog);
                    } else {
                        progressDialog.dismiss();
                        clearCreditCardViews();
                        // A non-OK code gives RESPONSE_PROCESS_SERVER_ERROR with the response
                        // message. An OK code with DECLINED gives RESPONSE_ORDER_DECLINED, and any
                        // other result gives RESPONSE_PROCESS_ERROR, both with the result message.
                        if (response.code != FCSResponse.Code.OK) {
                            orderNotProcessed(new ProcessOrderResult(
                                    ProcessOrderResultType.RESPONSE_PROCESS_SERVER_ERROR, response.message));
                        } else if (response.content.getPaymentResult() == ProcessedPaymentResult.DECLINED) {
                            orderNotProcessed(new ProcessOrderResult(
                                    ProcessOrderResultType.RESPONSE_ORDER_DECLINED,
                                    response.content.getResultMessage()));
                        } else {
                            orderNotProcessed(new ProcessOrderResult(
                                    ProcessOrderResultType.RESPONSE_PROCESS_ERROR,
                                    response.content.getResultMessage()));
                        }
                    }
                }, error -> {
                    Log.e(TAG, "Unable to pay out the cloud tab", error);
                    progressDialog.dismiss();
                    clearCreditCardViews();
                    orderNotProcessed();
                });
    }

    /**
     * The server has closed the tab, so its summary goes, the order is kept in history, and the
     * receipt and cash drawer follow as for any paid order. Kitchen and bar tickets are not
     * printed again: the tab's lines were printed when they were added.
     */
    private void onCloudTabPaidOut(CloudTab cloudTab, Order order, ProgressDialog progressDialog) {
        // Deleting by an example carrying only the id removes this tab's local summary, so the
        // list no longer shows it.
        CloudTabDao cloudTabDao = new CloudTabDao(this);
        SummarizedCloudTab filter = new SummarizedCloudTab();
        filter.setId(cloudTab.getId());
        cloudTabDao.delete(filter);
        new OrderManager(this).saveRealTimeHistoricalOrder(this, order);
        // After the local delete, the service is started again to resync the summaries.
        startService(new Intent(this, CloudTabService.class));
        // This is the only place the pay-out's progress dialog closes on success.
        progressDialog.dismiss();
        PaymentCompleteDialog.newInstance(order).show(getFragmentManager(), "PaymentCompleteDialog");
        if (printEnabled) {
            printReceipts(order);
        }
        // The tenders that open the drawer are the menu's list; payments are checked in order
        // until one matches.
        for (OrderPayment payment : order.getPayments()) {
            // The drawer opens at most once.
            if (menu.getOpenCashDrawerTenders().contains(payment.getType())) {
                openCashDrawer();
                break;
            }
        }
    }

    /**
     * The first CREATED stored card payment, the one CloudTab made the tab's card; null when the
     * tab has none.
     */
    private StoredCloudTabPayment getStoredCardPayment(CloudTab cloudTab) {
        // A null payments list is treated like an empty one and gives null.
        if (cloudTab.getPayments() != null) {
            for (StoredCloudTabPayment payment : cloudTab.getPayments()) {
                // A non-null card type marks a card payment; card payments in any other status are
                // skipped.
                if (payment.getCreditCardType() != null &&
                        payment.getStatus() == StoredCloudTabPaymentStatus.CREATED) {
                    return payment;
                }
            }
        }
        return null;
    }

    /**
     * Puts the cart's lines back on the cloud tab and builds the update: lines with an id above 0
     * are updates, lines with id 0 are new, and removed lines go as DELETED updates.
     */
    private CloudTabToUpdate generateCloudTabToUpdate(CloudTab cloudTab) {
        // Every cart line is cast to TabProduct, so the cart must hold only tab products here.
        List<TabProduct> tabProducts = new ArrayList<>();
        for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {
            tabProducts.add((TabProduct) item);
        }
        // The tab's product list is replaced with the cart's lines, so the CloudTab object itself
        // now mirrors the cart on both save and pay-out.
        cloudTab.setTabProducts(tabProducts);
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                        Context.MODE_PRIVATE);
        // Tablet and user ids come from preferences and are 0 when unset.
        CloudTabToUpdate cloudTabToUpdate = new CloudTabToUpdate(cloudTab,
                sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
                sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        for (TabProduct tabProduct : tabProducts) {
            // A negative id falls into neither branch and is left out of the update.
            if (tabProduct.getId() > 0) {
                cloudTabToUpdate.getItemsToUpdate().add(new CloudTabItem(tabProduct));
            } else if (tabProduct.getId() == 0) {
                cloudTabToUpdate.getItemsToCreate().add(new CloudTabItem(tabProduct));
            }
        }
        // Removed lines go through the same CloudTabItem constructor as kept ones, after them in
        // itemsToUpdate.
        for (ShoppingCartItem deletedItem : deletedItems) {
            cloudTabToUpdate.getItemsToUpdate().add(new CloudTabItem(deletedItem));
        }
        // The timestamp is taken when the body is built, just before the request is sent.
        cloudTabToUpdate.setTimestamp(Calendar.getInstance().getTimeInMillis());
        return cloudTabToUpdate;
    }

    /**
     * Releases this tablet's lock on the cloud tab and clears the local lock flag, then goes on.
     * When the unlock fails the user is told to contact an admin, and the screen is left anyway
     * once the alert is dismissed.
     */
    private void unlockCloudTab(final Runnable next) {
        // The id is read now because the callbacks run later, after the cart may have changed.
        final long tabId = ShoppingCart.getInstance().getTab().getId();
        final ProgressDialog progress = DialogHelper.showProgressDialog(this,
                getString(R.string.dialog_please_wait_title));
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                        Context.MODE_PRIVATE);
        // The URL carries the tab id, the tablet id (0 if unset) and the current time in
        // milliseconds.
        String url = String.format(Locale.US, Constants.API_PATH_UNLOCK_CLOUD_TAB, tabId,
                sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0),
                Calendar.getInstance().getTimeInMillis());
        VolleyManager.executeNewGsonRequest(Request.Method.PUT, url, GenericResponse.class,
                response -> {
                    progress.dismiss();
                    if (response.code == FCSResponse.Code.OK) {
                        // On success the local summary is marked unlocked as well, when it exists,
                        // before navigation goes on.
                        CloudTabDao cloudTabDao = new CloudTabDao(this);
                        SummarizedCloudTab filter = new SummarizedCloudTab();
                        filter.setId(tabId);
                        SummarizedCloudTab toBeSaved = cloudTabDao.findOneByExample(filter);
                        if (toBeSaved != null) {
                            toBeSaved.setLocked(false);
                            cloudTabDao.update(toBeSaved);
                        }
                        next.run();
                    } else {
                        DialogHelper.showOKAlert(this, R.string.dlg_msg_unlock_error_contact_admin,
                                R.string.dlg_title_unlock_error, (dialog, which) -> next.run());
                    }
                }, error -> {
                    Log.e(TAG, "Unable to unlock the cloud tab", error);
                    // The progress dialog is dismissed before the alert is shown, as it is in the
                    // response path.
                    progress.dismiss();
                    DialogHelper.showOKAlert(this, R.string.dlg_msg_unlock_error_contact_admin,
                            R.string.dlg_title_unlock_error, (dialog, which) -> next.run());
                });
    }
}
