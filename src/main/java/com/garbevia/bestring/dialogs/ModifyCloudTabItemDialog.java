/*
 * Edits one line of the shared shopping cart for a tab. It either changes the line's quantity or
 * moves some or all of its units to a comp, spill, void or employee-discount status. The OK button
 * runs modifyShoppingCartItem, which reads the mode, quantity, selected option and item held by
 * the parent dialog and rewrites lines in the ShoppingCart singleton. It then passes the host
 * activity, through the listener set in onAttach, the list of lines it marked DELETED. The cart
 * list is re-sorted after a line changes status or is added, and the soft keyboard is hidden
 * whenever the dialog is dismissed.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.TabProduct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class ModifyCloudTabItemDialog extends ModifyShoppingCartItemDialog {

    /**
     * Host activity, set in onAttach; it receives the result of each edit that is not abandoned
     * early.
     */
    private ModifyCloudTabItemDialogListener listener;

    /**
     * Stores the cart position under ARG_POSITION and makes the dialog non-cancelable, so back
     * presses and outside touches don't close it and only the buttons end it.
     */
    public static ModifyCloudTabItemDialog newInstance(final int position) {
        ModifyCloudTabItemDialog fragment = new ModifyCloudTabItemDialog();
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ModifyCloudTabItemDialogListener, or this cast throws
        // ClassCastException when the dialog attaches.
        listener = (ModifyCloudTabItemDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    @Override
    void onOKClick() {
        modifyShoppingCartItem();
    }

    @OnClick(R.id.btn_cancel)
    @Override
    void onCancelClick() {
        dismiss();
    }

    /**
     * In status mode the chosen number of units moves to the new status: into a matching line when
     * one exists, otherwise by converting this line in place (all units) or splitting off a new
     * TabProduct line (some units). In quantity mode the line's quantity is set, or the line is
     * removed at zero.
     */
    @Override
    protected void modifyShoppingCartItem() {
        ArrayList<ShoppingCartItem> modifiedItems = new ArrayList<>();
        if (isChangeStatus) {
            // With nothing to move or no option picked, the dialog closes without touching the
            // cart or calling the listener.
            if (itemQuantity == 0 || radioGroup.getCheckedRadioButtonId() == -1) {
                dismiss();
                return;
            }
            // For void, percent and discountType stay 0 and null, and no discount record is made.
            double percent = 0.0;
            ProductStatus newStatus = null;
            BigDecimal newUnitPrice = null;
            DiscountType discountType = null;
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.option_comp:
                    newStatus = ProductStatus.DISCOUNTED;
                    newUnitPrice = BigDecimal.ZERO;
                    percent = 100.0;
                    discountType = DiscountType.COMPLIMENTARY;
                    break;
                case R.id.option_spill:
                    newStatus = ProductStatus.DISCOUNTED;
                    newUnitPrice = BigDecimal.ZERO;
                    percent = 100.0;
                    discountType = DiscountType.SPILLED;
                    break;
                case R.id.option_void:
                    newStatus = ProductStatus.VOIDED;
                    newUnitPrice = BigDecimal.ZERO;
                    break;
                case R.id.option_discount:
                    newStatus = ProductStatus.DISCOUNTED;
                    percent = ShoppingCart.getInstance().getMenu().getEmployeeDiscountPercentage();
                    // Example: a unit price of 10.00 at 20 percent gives a discount of 10.00 × 0.2
                    // = 2.00 and a new unit price of 8.00; the percentage passes through a double
                    // before becoming a BigDecimal.
                    BigDecimal discount = item.getUnitPrice().multiply(BigDecimal.valueOf(percent / 100));
                    newUnitPrice = item.getUnitPrice().subtract(discount);
                    discountType = DiscountType.EMPLOYEE_DISCOUNTED;
                    break;
            }
            // Merge into an existing cart line with the same product, status and discount type.
            boolean wasMerged = false;
            for (ShoppingCartItem currentItem : ShoppingCart.getInstance().getShoppingCartItems()) {
                // Lines of another product or status never match; a voided line of the same
                // product matches with no further check.
                if (!currentItem.getProduct().equals(item.getProduct()) || currentItem.getStatus() != newStatus) {
                    continue;
                }
                // A discounted line matches only if it holds exactly one discount and of the same
                // type, because that single record is rewritten below.
                if (newStatus == ProductStatus.DISCOUNTED && (currentItem.getDiscounts().size() != 1
                        || currentItem.getDiscounts().get(0).getType() != discountType)) {
                    continue;
                }
                currentItem.setQuantity(currentItem.getQuantity() + itemQuantity);
                if (currentItem.getStatus() == ProductStatus.DISCOUNTED) {
                    OrderItemDiscount itemDiscount = currentItem.getDiscounts().get(0);
                    ShoppingCartItem tempCartItem = new ShoppingCartItem();
                    tempCartItem.setProduct(currentItem.getProduct());
                    tempCartItem.setQuantity(currentItem.getQuantity());
                    // The discount is rebuilt for the new quantity as the total of a fresh line
                    // holding only the product and quantity, minus this line's total; e.g. 15.00
                    // against 0.00 sets both amounts to 15.00.
                    BigDecimal discount = tempCartItem.getTotalPrice().subtract(currentItem.getTotalPrice());
                    itemDiscount.setAmountRedeemed(discount);
                    itemDiscount.setAmount(discount);
                }
                wasMerged = true;
                break;
            }
            if (itemQuantity == item.getQuantity()) {
                if (wasMerged) {
                    // The original line leaves the cart; if its id is positive it is also marked
                    // DELETED and reported, otherwise it is simply dropped.
                    ShoppingCart.getInstance().getShoppingCartItems().remove(item);
                    if (item.getId() > 0) {
                        item.setStatus(ProductStatus.DELETED);
                        modifiedItems.add(item);
                    }
                } else {
                    // The total is read before the price changes, so the discount equals the old
                    // total minus the new one.
                    BigDecimal previousTotal = item.getTotalPrice();
                    item.setStatus(newStatus);
                    item.setUnitPrice(newUnitPrice);
                    if (newStatus == ProductStatus.DISCOUNTED) {
                        OrderItemDiscount itemDiscount = new OrderItemDiscount();
                        itemDiscount.setType(discountType);
                        BigDecimal discount = previousTotal.subtract(item.getTotalPrice());
                        itemDiscount.setAmountRedeemed(discount);
                        itemDiscount.setAmount(discount);
                        itemDiscount.setPercentage(BigDecimal.valueOf(percent));
                        // The sequence continues after any discounts the line already holds.
                        itemDiscount.setSequence(item.getDiscounts().size() + 1);
                        item.getDiscounts().add(itemDiscount);
                    }
                    Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());
                }
            } else {
                // Partial move: e.g. 5 units with 2 moved leaves 3 here and puts 2 on the matched
                // or new line.
                item.setQuantity(item.getQuantity() - itemQuantity);
                if (!wasMerged) {
                    TabProduct product = new TabProduct();
                    product.setProduct(item.getProduct());
                    product.setQuantity(itemQuantity);
                    // The total is taken before status and price are set, to size the discount; as
                    // this line's first discount it gets sequence 1.
                    BigDecimal previousTotal = product.getTotalPrice();
                    product.setStatus(newStatus);
                    product.setUnitPrice(newUnitPrice);
                    if (newStatus == ProductStatus.DISCOUNTED) {
                        OrderItemDiscount itemDiscount = new OrderItemDiscount();
                        itemDiscount.setType(discountType);
                        BigDecimal discount = previousTotal.subtract(product.getTotalPrice());
                        itemDiscount.setAmountRedeemed(discount);
                        itemDiscount.setAmount(discount);
                        itemDiscount.setPercentage(BigDecimal.valueOf(percent));
                        itemDiscount.setSequence(1);
                        product.getDiscounts().add(itemDiscount);
                    }
                    ShoppingCart.getInstance().getShoppingCartItems().add(product);
                    Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());
                }
            }
            // Reached for every status change, whether merged, converted or split.
            listener.onModifyCloudTabItem(this, modifiedItems);
        } else {
            // Quantity mode: zero removes the line, reporting it as DELETED only when its id is
            // positive.
            if (itemQuantity == 0) {
                ShoppingCart.getInstance().getShoppingCartItems().remove(item);
                if (item.getId() > 0) {
                    item.setStatus(ProductStatus.DELETED);
                    modifiedItems.add(item);
                }
            } else {
                item.setQuantity(itemQuantity);
                if (item.getStatus() == ProductStatus.DISCOUNTED) {
                    // Only the first discount is recomputed, the same way as in a merge; get(0)
                    // needs the discounted line to hold at least one.
                    OrderItemDiscount itemDiscount = item.getDiscounts().get(0);
                    ShoppingCartItem tempCartItem = new ShoppingCartItem();
                    tempCartItem.setProduct(item.getProduct());
                    tempCartItem.setQuantity(itemQuantity);
                    BigDecimal discount = tempCartItem.getTotalPrice().subtract(item.getTotalPrice());
                    itemDiscount.setAmountRedeemed(discount);
                    itemDiscount.setAmount(discount);
                }
            }
            listener.onModifyCloudTabItem(this, modifiedItems);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The keyboard is hidden before the parent's dismiss handling runs.
        hideSoftKeyboard();
        super.onDismiss(dialog);
    }

    private void hideSoftKeyboard() {
        // The admin code field's window token is used to close the input method; a null service
        // just skips this.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(adminCodeInput.getWindowToken(), 0);
        }
    }

    /**
     * Implemented by the host activity; modifiedItems holds only lines set to DELETED and may be
     * empty.
     */
    public interface ModifyCloudTabItemDialogListener {
        void onModifyCloudTabItem(DialogFragment dialog, ArrayList<ShoppingCartItem> modifiedItems);
    }
}
